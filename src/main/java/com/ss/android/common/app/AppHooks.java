/*
 * Process-wide static slots that each hold at most one hook implementation, plus two activity
 * counters. Assigning a slot replaces the previous hook. The fields are public and not
 * synchronized, and each slot is null until assigned.
 */
package com.ss.android.common.app;

import android.app.Activity;
import android.content.Intent;

public final class AppHooks {
    public static InitHook mInitHook;
    public static AppStartMonitorHook mAppStartMonitorHook;
    public static ActivityLifeCycleHook mActivityHook;
    public static AppBackgroundHook mAppBackgroundHook;
    public static ActivityResultHook mActivityResultHook;
    /**
     * Plain int counters that start at zero.
     */
    public static int mForegroundActivityNum;
    public static int mAvailableActivityNum;

    private AppHooks() {
    }

    public interface InitHook {
        void tryInit(Activity activity);
    }

    public interface AppStartMonitorHook {
        void onAppStartMonitor();
    }

    public interface ActivityLifeCycleHook {
        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);
    }

    public interface AppBackgroundHook {
        void onAppBackgoundSwitch(boolean background);
    }

    public interface ActivityResultHook {
        boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }
}
