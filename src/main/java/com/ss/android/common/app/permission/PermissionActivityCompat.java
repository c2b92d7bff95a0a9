/*
 * Non-instantiable holder for a callback interface that receives permission request results as
 * parallel arrays of permission names and grant codes.
 */
package com.ss.android.common.app.permission;

import androidx.annotation.NonNull;

public final class PermissionActivityCompat {
    private PermissionActivityCompat() {
    }

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }
}
