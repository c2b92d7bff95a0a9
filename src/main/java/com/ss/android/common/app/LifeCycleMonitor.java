/*
 * Callback contract for the resume, pause, stop and destroy lifecycle stages.
 */
package com.ss.android.common.app;

public interface LifeCycleMonitor {
    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
