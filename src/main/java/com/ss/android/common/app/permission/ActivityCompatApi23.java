/*
 * Non-instantiable holder for a marker interface that declares no methods.
 */
package com.ss.android.common.app.permission;

public final class ActivityCompatApi23 {
    private ActivityCompatApi23() {
    }

    public interface RequestPermissionsRequestCodeValidator {
    }
}
