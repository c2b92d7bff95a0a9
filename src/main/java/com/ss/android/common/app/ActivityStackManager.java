/*
 * Keeps an ordered, lock-guarded list of stack recorders and builds per-activity keys.
 */
package com.ss.android.common.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class ActivityStackManager {
    private static final List<StackRecorder> sRecorders = new ArrayList<>();

    public interface StackRecorder {
        String getRecorderKey();
    }

    private ActivityStackManager() {
    }

    /**
     * The nanoTime part makes each call unique, so two calls for the same activity give different
     * keys.
     */
    public static String buildKey(Activity activity) {
        return activity.getClass().getName() + "@" + System.identityHashCode(activity) + "@" + System.nanoTime();
    }

    public static synchronized void addRecorder(StackRecorder recorder) {
        // Removing first keeps each recorder in the list at most once and moves a re-added
        // recorder to the end.
        sRecorders.remove(recorder);
        sRecorders.add(recorder);
    }

    public static synchronized void removeRecorder(StackRecorder recorder) {
        sRecorders.remove(recorder);
    }

    public static synchronized List<StackRecorder> getRecorders() {
        // Returns a copy, so callers can iterate over it while others add or remove recorders.
        return new ArrayList<>(sRecorders);
    }
}
