/*
 * Thin pass-throughs to android.util.Log debug output, plus a shared tag constant.
 */
package com.ss.android.deviceregister;

import android.util.Log;

public final class LogUtils {
    public static final String TAG = "DeviceRegister";

    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        Log.d(tag, msg, throwable);
    }
}
