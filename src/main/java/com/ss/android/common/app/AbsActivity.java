/*
 * Base activity that layers shared behavior over AppCompatActivity: content wrapping with an
 * optional fake status bar, view-hierarchy flattening, screen-visit tracking, night-mode hooks,
 * permission-result forwarding and lifecycle fan-out. onCreate sets up the status bar helper, a
 * screen tracker, a stack key, a night-mode listener and a local exit-app receiver, and onDestroy
 * undoes those registrations. Static counters in AppHooks are shared by every instance and updated
 * in onStart/onStop, so app background switches are reported when the count of started activities
 * crosses zero. The screen tracker is left and nulled on pause, so the next resume builds a fresh
 * one.
 */
package com.ss.android.common.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import base.common.monitor.state.screen.ScreenStatusManager;
import base.common.monitor.state.start.AppStartInfo;
import base.common.util.collection.observer.ObserverList;
import base.common.track.page.screen.ScreenEvent;
import base.common.track.page.screen.ScreenRecord;
import base.common.track.page.screen.ScreenRecord.ScreenRecordBuilder;
import base.common.track.page.screen.UIScreenTracker;

import com.bytedance.router.SmartIntent;
import com.ss.android.common.app.permission.ActivityCompatApi23;
import com.ss.android.common.app.permission.PermissionActivityCompat;
import com.ss.android.common.app.permission.PermissionsManager;
import com.ss.android.common.util.DeviceUtils;
import com.ss.android.common.util.ImmersedStatusBarHelper;
import com.ss.android.common.util.NightModeHacker;
import com.ss.android.newmedia.app.InputMethodManagerUtil;
import com.ss.android.night.NightModeManager;
import com.volcengine.cloudgame.cgengine.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbsActivity extends AppCompatActivity implements ActivityStackManager.StackRecorder, LifeCycleInvoker, IComponent, NightModeManager.Listener, PermissionActivityCompat.OnRequestPermissionsResultCallback, ActivityCompatApi23.RequestPermissionsRequestCodeValidator, IStrongRefContainer {

    public static final String KEY = "abs_Activity_Key";
    public static final String ACTION_EXIT_APP = "com.ss.android.common.app.action.exit_app";
    /**
     * Identity used by ActivityStackManager; carried across recreation through the saved-state
     * bundle under KEY.
     */
    public String mKey;
    public BroadcastReceiver mExitAppReceiver;
    public boolean mDisableOptimizeViewHierarchy;
    public ImmersedStatusBarHelper mImmersedStatusBarHelper;

    /**
     * Ensures mAvailableActivityNum is incremented only on this instance's first onStart, pairing
     * with the single decrement in onStop when finishing.
     */
    public boolean mFirstEnter = true;
    public UIScreenTracker mUIScreen;

    public boolean mStatusActive = false;
    public boolean mStatusDestroyed = false;
    public boolean mStatusStopped = false;
    /**
     * Observers notified in onResume, onPause, onStop and onDestroy; cleared after the destroy
     * notification.
     */
    public ObserverList<LifeCycleMonitor> mMonitors = new ObserverList<>();
    /**
     * Created lazily by putToStrongRefContainer and cleared in onDestroy, so added objects stay
     * reachable for the activity's lifetime.
     */
    public List<Object> mStrongRefContainer;

    /**
     * Builds a tracker only when none exists, so repeated resumes or visibility callbacks while
     * one is active do not enter the screen twice.
     */
    private void onCreateScreen() {
        if (mUIScreen == null) {
            ScreenRecordBuilder builder = createScreenRecordBuilder();
            ScreenRecord screenRecord = null;
            if (builder != null) {
                screenRecord = builder.build();
            }
            // Unlike onCreate, this path also respects getScreenSwitch, so a subclass returning
            // false gets no tracker after its first pause.
            if (screenRecord != null && getScreenSwitch()) {
                mUIScreen = new UIScreenTracker(screenRecord);
                mUIScreen.enter(getEnterEventContext());
                // Routes screen visibility changes to setScreenVisiable, which leaves or re-enters
                // the tracked screen.
                ScreenStatusManager.setListener(new ScreenStatusManager.ScreenStatusListener() {
                    @Override
                    public void changeScreenStatus(boolean visible) {
                        AbsActivity.this.setScreenVisiable(visible);
                    }
                });
            }
        }
    }

    public void requestDisableOptimizeViewHierarchy() {
        mDisableOptimizeViewHierarchy = true;
    }

    @CallSuper
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Inflates with a null parent and delegates to the View overload so every variant goes
        // through onCreateContentView.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @CallSuper
    @Override
    public void setContentView(final View view) {
        View newView = onCreateContentView(view);
        // An id is given only to a view that has none; with a fake status bar the new LinearLayout
        // always lacks one, so it receives the wrapper id, otherwise the caller's view does.
        if (newView != null && newView.getId() == View.NO_ID) {
            newView.setId(R.id.content_view_wrapper);
        }
        super.setContentView(newView);
    }

    @CallSuper
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        View newView = onCreateContentView(view);
        if (newView != null && newView.getId() == View.NO_ID) {
            newView.setId(R.id.content_view_wrapper);
        }
        super.setContentView(newView, params);
    }

    public View onCreateContentView(View view) {
        View result = view;
        // When the helper supplies a fake status bar, the content is wrapped in a vertical
        // LinearLayout with the bar on top at status-bar height and the content filling the rest.
        View fakeStatusBar = getFakeStatusBar();
        if (fakeStatusBar != null) {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams fakeViewParamsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.getStatusBarHeight(this));
            linearLayout.addView(fakeStatusBar, fakeViewParamsLp);

            LinearLayout.LayoutParams contentParamsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayout.addView(view, contentParamsLp);

            result = linearLayout;
        }

        return result;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        if(null != mImmersedStatusBarHelper) {
            mImmersedStatusBarHelper.onContentChanged();
        }
        // Flattening moves the single child of android.R.id.content up into the FrameLayout that
        // holds action_bar_root, removing one layout level; each check below bails out unless the
        // hierarchy has exactly that shape.
        if (mDisableOptimizeViewHierarchy) {
            return;
        }
        View actionBarRoot = findViewById(R.id.action_bar_root);
        if (actionBarRoot == null) {
            return;
        }
        ViewParent viewParent = actionBarRoot.getParent();
        if (!FrameLayout.class.isInstance(viewParent)) {
            return;
        }
        View contentView = findViewById(android.R.id.content);
        if (!FrameLayout.class.isInstance(contentView)) {
            return;
        }
        FrameLayout contentFrameLayout = (FrameLayout) contentView;
        // With zero or several children there is no single view to move, so the hierarchy is left
        // as is.
        if (contentFrameLayout.getChildCount() != 1) {
            return;
        }

        View realContentView = contentFrameLayout.getChildAt(0);
        contentFrameLayout.removeAllViews();
        FrameLayout parentFrameLayout = (FrameLayout) viewParent;
        parentFrameLayout.addView(realContentView);
        // The id is cleared on the old frame before being put on the parent so later
        // findViewById(android.R.id.content) resolves to the frame that now holds the content.
        contentFrameLayout.setId(View.NO_ID);
        parentFrameLayout.setId(android.R.id.content);
    }

    @Override
    public Intent getIntent() {
        Intent intent = super.getIntent();
        // When the check fails, the converted intent replaces the stored one, so later calls
        // return it directly.
        if (!SmartIntent.a(intent)) {
            intent = SmartIntent.b(intent);
            setIntent(intent);
        }
        return intent;
    }
    
    @Override
    public void registerLifeCycleMonitor(LifeCycleMonitor monitor) {
        mMonitors.add(monitor);
    }

    @Override
    public void unregisterLifeCycleMonitor(LifeCycleMonitor monitor) {
        mMonitors.remove(monitor);
    }

    public boolean enableMobClick() {
        return true;
    }

    public boolean enableInitHook() {
        return true;
    }

    @Override
    public String getRecorderKey() {
        return mKey;
    }

    public ImmersedStatusBarHelper getImmersedStatusBarHelper() {
        return mImmersedStatusBarHelper;
    }

    public ImmersedStatusBarHelper.ImmersedStatusBarConfig getImmersedStatusBarConfig() {
        return new ImmersedStatusBarHelper.ImmersedStatusBarConfig();
    }

    public View getFakeStatusBar() {
        return null != mImmersedStatusBarHelper ? mImmersedStatusBarHelper.getFakeStatusBar() : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Night-mode resources are hooked before super.onCreate so the first inflation already
        // uses the matching configuration.
        NightModeHacker.saveAppResources(this);

        NightModeHacker.hook(this, NightModeHacker.isNight(getResources().getConfiguration()));
        try {
            // Failure to set up the immersed status bar is logged and the field is left null,
            // which is why other methods null-check it.
            mImmersedStatusBarHelper = new ImmersedStatusBarHelper(this, getImmersedStatusBarConfig());
            mImmersedStatusBarHelper.setup();
        } catch (Throwable t) {
            t.printStackTrace();
            mImmersedStatusBarHelper = null;
        }
        super.onCreate(savedInstanceState);
        // A start mark older than 3000 ms zeroes startTime, e.g. a mark set 5000 ms ago stops
        // onResume from firing the start monitor hook; markTime is then cleared so only the first
        // activity created after marking does this check.
        if (AppStartInfo.markTime > 0L) {
            if (System.currentTimeMillis() - AppStartInfo.markTime > 3000L) {
                AppStartInfo.startTime = 0L;
            }
            AppStartInfo.markTime = 0L;
        }
        // Tracker setup failures are only logged so they cannot abort activity creation.
        try {
            ScreenRecordBuilder builder = createScreenRecordBuilder();
            ScreenRecord screenRecord = null;
            if (builder != null) {
                screenRecord = builder.build();
            }
            if (screenRecord != null) {
                mUIScreen = new UIScreenTracker(screenRecord);
                mUIScreen.enter(getEnterEventContext());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Reusing the saved key keeps the stack record stable when the system recreates the
        // activity.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY)) {
            mKey = savedInstanceState.getString(KEY);
        } else {
            mKey = ActivityStackManager.buildKey(this);
        }

        NightModeManager.registerListener(this);
        AppHooks.InitHook initHook;
        if ((initHook = AppHooks.mInitHook) != null && enableInitHook()) {
            initHook.tryInit(this);
        }
        // Each created instance registers this receiver, so one local ACTION_EXIT_APP broadcast
        // finishes every live AbsActivity not already finishing.
        mExitAppReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isFinishing()) {
                    finish();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mExitAppReceiver, new IntentFilter(ACTION_EXIT_APP));

        ActivityStackManager.addRecorder(this);
    }

    /**
     * Returns null for a null or empty screen name, which disables screen tracking for that
     * activity.
     */
    public ScreenRecordBuilder createScreenRecordBuilder() {
        String screenName = getScreenName();
        if (screenName == null || screenName.length() <= 0) {
            return null;
        }
        return new ScreenRecordBuilder().setName(screenName);
    }

    public String getScreenName() {
        //sub class should override
        return null;
    }

    public void onScreenEvent(String event) {
        if (mUIScreen != null) {
            mUIScreen.onEvent(ScreenEvent.ofScreen(event));
        }
    }

    public void onScreenEvent(ScreenEvent event) {
        if (mUIScreen != null) {
            mUIScreen.onEvent(event);
        }
    }

    public void onOtherEvent(String event) {
        if (mUIScreen != null) {
            mUIScreen.onEvent(ScreenEvent.ofOther(event));
        }
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stack key is written so onCreate or onRestoreInstanceState can restore it; a boolean
        // true is also stored under a fixed extra key.
        if (outState != null) {
            outState.putString(KEY, mKey);
            outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY)) {
            mKey = savedInstanceState.getString(KEY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onCreateScreen();
        mStatusActive = true;
        AppHooks.AppStartMonitorHook hook;
        // The start monitor fires only while startTime is still positive, i.e. it was not zeroed
        // in onCreate.
        if ((hook = AppHooks.mAppStartMonitorHook) != null && AppStartInfo.startTime > 0L) {
            hook.onAppStartMonitor();
        }
        AppHooks.ActivityLifeCycleHook lifeCycle;
        if((lifeCycle = AppHooks.mActivityHook) != null) {
            lifeCycle.onActivityResumed(this);
        }
        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                if (monitor != null) {
                    monitor.onResume();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mStatusStopped = false;
        AppHooks.AppBackgroundHook hook;
        // The background hook is told the app came to the foreground only on the 0 to 1
        // transition, before the shared counter is incremented.
        if (AppHooks.mForegroundActivityNum == 0 && (hook = AppHooks.mAppBackgroundHook) != null) {
            hook.onAppBackgoundSwitch(false);
        }
        AppHooks.mForegroundActivityNum++;
        if (mFirstEnter) {
            mFirstEnter = false;
            AppHooks.mAvailableActivityNum++;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mStatusStopped = true;
        // The shared counter drops first so the check below sees the new count; e.g. with two
        // started activities the first stop leaves 1 and no callback, the second leaves 0 and
        // reports background.
        AppHooks.mForegroundActivityNum--;
        if (isFinishing()) {
            AppHooks.mAvailableActivityNum--;
        }
        AppHooks.AppBackgroundHook hook;
        if (AppHooks.mForegroundActivityNum == 0 && (hook = AppHooks.mAppBackgroundHook) != null) {
            hook.onAppBackgoundSwitch(true);
        }
        mStatusActive = false;
        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                if (monitor != null) {
                    monitor.onStop();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mStatusActive = false;
        AppHooks.ActivityLifeCycleHook lifeCycle;
        if((lifeCycle = AppHooks.mActivityHook) != null) {
            lifeCycle.onActivityPaused(this);
        }
        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                if (monitor != null) {
                    monitor.onPause();
                }
            }
        }

        // Leaving and nulling the tracker here lets onCreateScreen build a fresh one on the next
        // resume.
        if (mUIScreen != null) {
            mUIScreen.leave(getLeaveEventContext());
            mUIScreen = null;
        }

    }

    @Override
    public void onDestroy() {
        // The exit receiver is unregistered before super.onDestroy, balancing the registration in
        // onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mExitAppReceiver);
        super.onDestroy();
        InputMethodManagerUtil.tryFixMemoryLeakOnDestroy(this);
        NightModeManager.unregisterListener(this);
        mStatusDestroyed = true;
        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                if (monitor != null) {
                    monitor.onDestroy();
                }
            }
            mMonitors.clear();
        }
        if(null != mStrongRefContainer) {
            mStrongRefContainer.clear();
        }
        ActivityStackManager.removeRecorder(this);
    }

    public Map<String, String> getEnterEventContext() {
        // sub class should override
        return null;
    }

    public Map<String, String> getLeaveEventContext() {
        // sub class should override
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppHooks.ActivityResultHook hook;
        // A hook returning true consumes the result and the default dispatch is skipped.
        if ((hook = AppHooks.mActivityResultHook) != null && hook.onActivityResult(this, requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isActive() {
        return mStatusActive;
    }

    @Override
    public boolean isViewValid() {
        return !mStatusDestroyed;
    }

    @Override
    public boolean isDestroyed() {
        // Below API 17 the platform method is not available, so the own flag set in onDestroy is
        // used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return mStatusDestroyed;
        }

        // fall back to the own flag if the platform call throws
        try {
            return super.isDestroyed();
        } catch (Throwable t) {
        }

        return mStatusDestroyed;
    }

    @Override
    public void onNightModeChanged(boolean mode) {
        try {
            // Failures while re-hooking resources or updating configuration are ignored so the
            // status bar helper below is still notified.
            NightModeHacker.hook(this, mode);
            NightModeManager.updateConfiguration(this);
        }catch (Exception e){

        }

        if(null != mImmersedStatusBarHelper) {
            mImmersedStatusBarHelper.onNightModeChanged(mode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // only request codes whose upper 16 bits are clear
        if((requestCode >> 16 & 0xffff) == 0) {
            PermissionsManager.getInstance().notifyPermissionsChange(this, permissions, grantResults);
        }
    }

    /**
     * Becoming visible rebuilds the tracker only if none exists; becoming invisible leaves the
     * screen with the leave context and drops the tracker.
     */
    public void setScreenVisiable(boolean visiable) {
        if (visiable) {
            onCreateScreen();
        } else {
            if (mUIScreen != null) {
                mUIScreen.leave(getLeaveEventContext());
                mUIScreen = null;
            }
        }
    }

    public boolean getScreenSwitch() {
        return true;
    }

    public boolean isAppBackground() {
        // Reads the counter shared by all instances, so it is true only when no AbsActivity is
        // between onStart and onStop.
        return AppHooks.mForegroundActivityNum == 0;
    }

    @Override
    public <T> T putToStrongRefContainer(T t) {
        // Null is returned unchanged and never stored.
        if(null == t) {
            return t;
        }

        if(null == mStrongRefContainer) {
            mStrongRefContainer = new ArrayList<>();
        }
        mStrongRefContainer.add(t);
        return t;
    }

    @Override
    public <T> void removeFromStrongRefContainer(T t) {
        if(null == t || null == mStrongRefContainer) {
            return;
        }
        mStrongRefContainer.remove(t);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Menu key events are consumed here, both down and up, and never reach the default
        // dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
