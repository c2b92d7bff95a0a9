// Stand-in for the router library's SmartIntent (not served here): an Intent the router has wrapped.
package com.bytedance.router;

import android.content.Intent;

public class SmartIntent extends Intent {
    public SmartIntent(Intent intent) {
        super(intent);
    }

    public static boolean a(Intent intent) {
        return intent instanceof SmartIntent;
    }

    public static SmartIntent b(Intent intent) {
        return intent == null ? null : new SmartIntent(intent);
    }
}
