/*
 * Makes an Activity draw edge to edge behind a transparent status bar and can also supply a plain
 * View whose background follows day or night. setup must run first: it reads the current night
 * flag from the resource configuration, sets the window flags and, when the config asks for it,
 * creates the fake bar view. onNightModeChanged later recolours that view, and onContentChanged
 * stops the content root from applying system window insets. getFakeStatusBar returns null before
 * setup, and also when the config disables the fake bar.
 */
package com.ss.android.common.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ImmersedStatusBarHelper {
    private final Activity mActivity;
    private final ImmersedStatusBarConfig mConfig;
    private View mFakeStatusBar;
    private boolean mNight;

    public ImmersedStatusBarHelper(Activity activity, ImmersedStatusBarConfig config) {
        mActivity = activity;
        mConfig = config;
    }

    public void setup() {
        mNight = NightModeHacker.isNight(mActivity.getResources().getConfiguration());
        Window window = mActivity.getWindow();
        // Translucent status must be cleared and drawing system bar backgrounds enabled, or
        // setStatusBarColor has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // Lets the layout extend under the status bar while keeping inset values stable as the
        // bars show or hide.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (mConfig.mUseFakeStatusBar) {
            mFakeStatusBar = new View(mActivity);
            updateFakeStatusBarColor();
        }
    }

    public View getFakeStatusBar() {
        return mFakeStatusBar;
    }

    public void onContentChanged() {
        View content = mActivity.findViewById(android.R.id.content);
        if (content != null) {
            // With fitsSystemWindows off, the content is not padded by the status bar height and
            // starts at the top of the window.
            content.setFitsSystemWindows(false);
        }
    }

    public void onNightModeChanged(boolean night) {
        mNight = night;
        updateFakeStatusBarColor();
    }

    private void updateFakeStatusBarColor() {
        if (mFakeStatusBar != null) {
            // Without a setColors call this is white for day and black for night.
            mFakeStatusBar.setBackgroundColor(mNight ? mConfig.mNightColor : mConfig.mDayColor);
        }
    }

    /**
     * Chainable settings read by the helper. setup reads mUseFakeStatusBar only once, but the
     * colours are read on every recolour, so changing them later takes effect on the next night
     * switch.
     */
    public static class ImmersedStatusBarConfig {
        public boolean mUseFakeStatusBar;
        public int mDayColor = Color.WHITE;
        public int mNightColor = Color.BLACK;

        public ImmersedStatusBarConfig setUseFakeStatusBar(boolean useFakeStatusBar) {
            mUseFakeStatusBar = useFakeStatusBar;
            return this;
        }

        public ImmersedStatusBarConfig setColors(int dayColor, int nightColor) {
            mDayColor = dayColor;
            mNightColor = nightColor;
            return this;
        }
    }
}
