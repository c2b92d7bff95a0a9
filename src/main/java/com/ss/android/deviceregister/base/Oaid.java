/*
 * Checks whether a package is installed by asking the PackageManager for its info. A
 * NameNotFoundException yields false.
 */
package com.ss.android.deviceregister.base;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Oaid {
    private Oaid() {
    }

    public static boolean isPackageExisted(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
