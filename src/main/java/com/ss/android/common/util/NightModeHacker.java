/*
 * Forces the night bits of the UI mode on an Activity's resources and, once saveAppResources has
 * stored them, on the application's resources too. isNight masks the night bits of a
 * configuration. applyUiMode copies the current configuration and returns early if it already
 * matches; otherwise it rewrites only the night bits and pushes the copy back through
 * updateConfiguration.
 */
package com.ss.android.common.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class NightModeHacker {
    /**
     * Stays null until saveAppResources runs; until then hook changes only the Activity's own
     * resources.
     */
    private static Resources sAppResources;

    private NightModeHacker() {
    }

    public static void saveAppResources(Activity activity) {
        if (activity.getApplication() != null) {
            sAppResources = activity.getApplication().getResources();
        }
    }

    public static void hook(Activity activity, boolean night) {
        applyUiMode(activity.getResources(), night);
        if (sAppResources != null) {
            applyUiMode(sAppResources, night);
        }
    }

    public static boolean isNight(Configuration configuration) {
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private static void applyUiMode(Resources resources, boolean night) {
        // A copy is edited so the live configuration object does not change before
        // updateConfiguration is called.
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (isNight(configuration) == night) {
            return;
        }
        configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (night ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
