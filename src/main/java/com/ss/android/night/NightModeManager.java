/*
 * Holds a process-wide night mode flag and notifies registered listeners when it changes.
 * setNightMode ignores calls that leave the value unchanged. Otherwise it writes the volatile flag
 * and calls each listener with the new value. updateConfiguration separately re-dispatches an
 * Activity's current resource configuration to its decor view, if one exists.
 */
package com.ss.android.night;

import android.app.Activity;
import android.view.View;

import base.common.util.collection.observer.ObserverList;

public final class NightModeManager {
    private static final ObserverList<Listener> sListeners = new ObserverList<>();
    private static volatile boolean sNightMode;

    public interface Listener {
        void onNightModeChanged(boolean night);
    }

    private NightModeManager() {
    }

    public static void registerListener(Listener listener) {
        sListeners.add(listener);
    }

    public static void unregisterListener(Listener listener) {
        sListeners.remove(listener);
    }

    public static boolean isNightMode() {
        return sNightMode;
    }

    public static void setNightMode(boolean night) {
        if (sNightMode == night) {
            return;
        }
        sNightMode = night;
        for (Listener listener : sListeners) {
            listener.onNightModeChanged(night);
        }
    }

    public static void updateConfiguration(Activity activity) {
        // peekDecorView returns null when the decor has not been created yet, so this never forces
        // the window's views into existence.
        View decor = activity.getWindow().peekDecorView();
        if (decor != null) {
            decor.dispatchConfigurationChanged(activity.getResources().getConfiguration());
        }
    }
}
