/*
 * Callback that receives the granted and denied permission names of one result.
 */
package com.ss.android.common.app.permission;

import java.util.List;

public interface PermissionsResultAction {
    void onResult(List<String> granted, List<String> denied);
}
