/*
 * Robolectric tests for AbsActivity built on three small subclasses that differ only in the
 * immersed status bar config they return: the default, a fake status bar, or null. They check
 * where content is placed and how lifecycle calls reach registered monitors and the static
 * AppHooks. They also cover result and permission routing, the exit broadcast, recorder keys
 * across recreation, night mode and the strong-reference container. AppHooks counters are zeroed
 * before each test, and every hook, the start time and night mode are reset after it, because all
 * of them are static and would leak between tests.
 */
package com.ss.android.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import base.common.monitor.state.start.AppStartInfo;

import com.bytedance.router.SmartIntent;
import com.ss.android.common.app.permission.PermissionsManager;
import com.ss.android.common.util.ImmersedStatusBarHelper;
import com.ss.android.common.util.NightModeHacker;
import com.ss.android.night.NightModeManager;
import com.volcengine.cloudgame.cgengine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbsActivityTest {

    public static class PlainActivity extends AbsActivity {
        View mView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A bare View as content lets tests find where AbsActivity placed it.
            mView = new View(this);
            setContentView(mView);
        }
    }

    public static class FakeBarActivity extends PlainActivity {
        @Override
        public ImmersedStatusBarHelper.ImmersedStatusBarConfig getImmersedStatusBarConfig() {
            return new ImmersedStatusBarHelper.ImmersedStatusBarConfig().setUseFakeStatusBar(true);
        }
    }

    public static class NoBarConfigActivity extends PlainActivity {
        @Override
        public ImmersedStatusBarHelper.ImmersedStatusBarConfig getImmersedStatusBarConfig() {
            // A null config is the failure case: no helper is kept and content goes directly under
            // android.R.id.content.
            return null;
        }
    }

    /**
     * Shared by the hooks, the RecordingMonitor instances and the callbacks, so a single list
     * shows the order of everything that fired.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void resetHooks() {
        AppHooks.mForegroundActivityNum = 0;
        AppHooks.mAvailableActivityNum = 0;
    }

    @After
    public void clearHooks() {
        AppHooks.mInitHook = null;
        AppHooks.mAppStartMonitorHook = null;
        AppHooks.mActivityHook = null;
        AppHooks.mAppBackgroundHook = null;
        AppHooks.mActivityResultHook = null;
        AppStartInfo.startTime = 0L;
        NightModeManager.setNightMode(false);
    }

    @Test
    public void contentIsFlattenedIntoTheSubDecorParent() {
        // Without a fake status bar, the content view goes straight into android.R.id.content and
        // takes the content_view_wrapper id, and the action bar root shares that parent.
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, activity.mView.getParent());
        assertEquals(R.id.content_view_wrapper, activity.mView.getId());
        assertSame(content, activity.findViewById(R.id.action_bar_root).getParent());
        assertNull(activity.getFakeStatusBar());
    }

    @Test
    public void fakeStatusBarSitsAboveTheContentInTheWrapper() {
        // With the fake bar, a LinearLayout with the content_view_wrapper id holds the bar first,
        // at height 24, and the content second.
        FakeBarActivity activity = Robolectric.buildActivity(FakeBarActivity.class).setup().get();
        LinearLayout wrapper = activity.findViewById(R.id.content_view_wrapper);
        assertSame(activity.getFakeStatusBar(), wrapper.getChildAt(0));
        assertEquals(24, wrapper.getChildAt(0).getLayoutParams().height);
        assertSame(activity.mView, wrapper.getChildAt(1));
        assertSame(activity.findViewById(android.R.id.content), wrapper.getParent());
    }

    @Test
    public void failedStatusBarSetupLeavesNoHelperAndPlainContent() {
        NoBarConfigActivity activity = Robolectric.buildActivity(NoBarConfigActivity.class).setup().get();
        assertNull(activity.getImmersedStatusBarHelper());
        assertSame(activity.findViewById(android.R.id.content), activity.mView.getParent());
    }

    @Test
    public void lifecycleReachesMonitorsAndAppHooks() {
        AppHooks.mInitHook = activity -> mEvents.add("init");
        AppHooks.mAppStartMonitorHook = () -> mEvents.add("startMonitor");
        AppHooks.mAppBackgroundHook = background -> mEvents.add("background=" + background);
        AppHooks.mActivityHook = new AppHooks.ActivityLifeCycleHook() {
            @Override
            public void onActivityResumed(Activity activity) {
                mEvents.add("hookResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                mEvents.add("hookPaused");
            }
        };
        AppStartInfo.startTime = 1L;
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).create();
        PlainActivity activity = controller.get();
        // first unregisters itself during onPause, so it records resume and pause but not stop or
        // destroy. second has no activity to leave and stays registered until destroy.
        activity.registerLifeCycleMonitor(new RecordingMonitor("first", activity));
        activity.registerLifeCycleMonitor(new RecordingMonitor("second", null));
        // The expected order puts init first, background=false on start and startMonitor after it.
        // On resume and pause the AppHooks callback comes before the monitors. background=true
        // follows pause, as the foreground count drops back to 0.
        controller.start().resume().pause().stop().destroy();

        assertEquals(Arrays.asList("init", "background=false", "startMonitor", "hookResumed",
                "first.resume", "second.resume", "hookPaused", "first.pause", "second.pause",
                "background=true", "second.stop", "second.destroy"), mEvents);
        // The monitor list is empty after destroy even though second never unregistered itself.
        assertTrue(activity.mMonitors.isEmpty());
        assertEquals(0, AppHooks.mForegroundActivityNum);
    }

    @Test
    public void consumingResultHookReceivesTheResult() {
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        // The hook sees every result whether or not it returns true; RESULT_OK is -1 and
        // RESULT_CANCELED is 0, giving "1/-1" and "2/0".
        AppHooks.mActivityResultHook = (a, requestCode, resultCode, data) -> {
            mEvents.add(requestCode + "/" + resultCode);
            return requestCode == 1;
        };
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("1/-1", "2/0"), mEvents);
    }

    @Test
    public void exitBroadcastFinishesEveryLiveActivity() {
        PlainActivity first = Robolectric.buildActivity(PlainActivity.class).setup().get();
        PlainActivity second = Robolectric.buildActivity(PlainActivity.class).setup().get();
        // A single local ACTION_EXIT_APP broadcast finishes both activities once the main looper
        // has delivered it.
        LocalBroadcastManager.getInstance(first).sendBroadcast(new Intent(AbsActivity.ACTION_EXIT_APP));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void recorderKeySurvivesRecreationAndStackDropsDestroyed() {
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).setup();
        PlainActivity before = controller.get();
        // getRecorderKey differs between activities but stays the same across recreate. The stack
        // drops the destroyed instance and keeps the older activity ahead of the recreated one.
        String key = before.getRecorderKey();
        PlainActivity other = Robolectric.buildActivity(PlainActivity.class).setup().get();
        assertNotEquals(key, other.getRecorderKey());

        PlainActivity after = controller.recreate().get();
        assertEquals(key, after.getRecorderKey());
        List<ActivityStackManager.StackRecorder> recorders = ActivityStackManager.getRecorders();
        assertTrue(recorders.contains(after));
        assertFalse(recorders.contains(before));
        assertTrue(recorders.indexOf(other) < recorders.indexOf(after));
    }

    @Test
    public void nightModeReachesLiveActivities() {
        FakeBarActivity activity = Robolectric.buildActivity(FakeBarActivity.class).setup().get();
        // Turning night mode on updates a live activity's configuration and turns its fake bar
        // black. An activity opened while night mode is on starts black, and turning it off
        // restores white.
        NightModeManager.setNightMode(true);
        assertTrue(NightModeHacker.isNight(activity.getResources().getConfiguration()));
        assertEquals(Color.BLACK, barColor(activity));
        FakeBarActivity openedAtNight = Robolectric.buildActivity(FakeBarActivity.class).setup().get();
        assertEquals(Color.BLACK, barColor(openedAtNight));
        NightModeManager.setNightMode(false);
        assertFalse(NightModeHacker.isNight(activity.getResources().getConfiguration()));
        assertEquals(Color.WHITE, barColor(activity));
    }

    private static int barColor(AbsActivity activity) {
        return ((ColorDrawable) activity.getFakeStatusBar().getBackground()).getColor();
    }

    @Test
    public void permissionResultsReachTheRegisteredAction() {
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        PermissionsManager.getInstance().requestPermissions(activity, permissions,
                (granted, denied) -> mEvents.add(granted + " " + denied));

        // A request code with the 0x10000 bit set does not reach the action. The plain
        // REQUEST_CODE delivers the granted and denied lists, here CAMERA granted and RECORD_AUDIO
        // denied.
        activity.onRequestPermissionsResult(0x10000 | PermissionsManager.REQUEST_CODE, permissions, results);
        assertTrue(mEvents.isEmpty());
        activity.onRequestPermissionsResult(PermissionsManager.REQUEST_CODE, permissions, results);
        assertEquals(Arrays.asList("[android.permission.CAMERA] [android.permission.RECORD_AUDIO]"), mEvents);
    }

    @Test
    public void strongRefsMenuKeyAndRouterIntent() {
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).setup();
        PlainActivity activity = controller.get();
        Object held = new Object();
        // putToStrongRefContainer returns its argument and holds it until destroy. A MENU key-down
        // is reported as handled, and getIntent returns the same SmartIntent on each call.
        assertSame(held, activity.putToStrongRefContainer(held));
        assertTrue(activity.mStrongRefContainer.contains(held));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));

        Intent intent = activity.getIntent();
        assertTrue(intent instanceof SmartIntent);
        assertSame(intent, activity.getIntent());

        controller.pause().stop().destroy();
        assertTrue(activity.mStrongRefContainer.isEmpty());
    }

    /**
     * Records each callback as name.event in mEvents. When given an activity, it unregisters
     * itself from that activity inside onPause.
     */
    private class RecordingMonitor implements LifeCycleMonitor {
        private final String mName;
        private final AbsActivity mLeaveOnPause;

        RecordingMonitor(String name, AbsActivity leaveOnPause) {
            mName = name;
            mLeaveOnPause = leaveOnPause;
        }

        @Override
        public void onResume() {
            mEvents.add(mName + ".resume");
        }

        @Override
        public void onPause() {
            mEvents.add(mName + ".pause");
            // Unregistering during pause dispatch must not skip the other monitors: second.pause
            // still follows first.pause in the expected list.
            if (mLeaveOnPause != null) {
                mLeaveOnPause.unregisterLifeCycleMonitor(this);
            }
        }

        @Override
        public void onStop() {
            mEvents.add(mName + ".stop");
        }

        @Override
        public void onDestroy() {
            mEvents.add(mName + ".destroy");
        }
    }
}
