/*
 * Contract for handing a screen a map of string key-value pairs.
 */
package com.ss.android.common.app;

import java.util.Map;

public interface UIScreenContext {
    void setEnterContext(Map<String, String> enterContext);
}
