/*
 * Checks that named screens log create, enter, event and leave lines under UIScreenTracker.TAG as
 * an activity or fragment goes through pause, resume, screen off and on, and visibility changes,
 * and that a fragment passes permission results on to PermissionsManager. Each test drives the
 * lifecycle with Robolectric and compares the lines read by screenLogs. Because screenLogs also
 * clears the log, every read sees only what happened since the last one.
 */
package com.ss.android.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import base.common.monitor.state.screen.ScreenStatusManager;
import base.common.track.page.screen.ScreenEvent;
import base.common.track.page.screen.UIScreenTracker;

import com.ss.android.common.app.permission.PermissionsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTrackingTest {

    public static class HomeActivity extends AbsActivityTest.PlainActivity {
        @Override
        public String getScreenName() {
            return "home";
        }
    }

    public static class DetailFragment extends AbsFragment {
        @Override
        public String getScreenName() {
            return "detail";
        }
    }

    /**
     * Timing varies from run to run, so durations are cut out: "leave screen=home duration=12ms
     * context={}" becomes "leave screen=home context={}". Clearing afterwards makes the next call
     * return only newer lines.
     */
    private static List<String> screenLogs() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UIScreenTracker.TAG)) {
            lines.add(item.msg.replaceAll(" duration=\\d+ms", ""));
        }
        ShadowLog.clear();
        return lines;
    }

    @Test
    public void namedActivityEntersAndLeavesWithPauseAndScreenStatus() {
        ShadowLog.clear();
        // setup() creates, starts and resumes the activity, which gives the first enter. Pause
        // then resume give a leave and an enter, and screen off then on give the last leave and
        // enter, five lines in all.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.pause().resume();
        ScreenStatusManager.notifyScreenStatus(false);
        ScreenStatusManager.notifyScreenStatus(true);
        assertEquals(List.of("enter screen=home context={}", "leave screen=home context={}",
                "enter screen=home context={}", "leave screen=home context={}",
                "enter screen=home context={}"), screenLogs());

        // The same lifecycle in an activity without the "home" name must log nothing.
        Robolectric.buildActivity(AbsActivityTest.PlainActivity.class).setup().pause().resume();
        assertTrue(screenLogs().isEmpty());
    }

    @Test
    public void fragmentReplaysQueuedEventsAndSendsContextsOnce() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DetailFragment fragment = new DetailFragment();
        fragment.addEventToList(ScreenEvent.ofOther("early"));
        fragment.setEnterContext(Collections.singletonMap("from", "feed"));
        fragment.setLeaveContext(Collections.singletonMap("exit", "back"));
        // Drops the activity's own lines so that only the fragment's are compared.
        screenLogs();
        // commitNow attaches the fragment at once, so its create and enter come before the tap
        // event below.
        activity.getFragmentManager().beginTransaction().add(fragment, "detail").commitNow();
        fragment.onScreenEvent("tap");
        // The first hide logs a leave with both contexts merged. Show then logs a fresh create and
        // enter, and the last hide logs a leave, both with empty contexts, so each context is sent
        // only once. The event queued before attaching is replayed right after the first enter.
        fragment.setUserVisibleHint(false);
        fragment.setUserVisibleHint(true);
        fragment.setUserVisibleHint(false);
        assertEquals(List.of("create screen=detail", "enter screen=detail context={from=feed}",
                "event screen=detail event=other:early context={from=feed}",
                "event screen=detail event=screen:tap context={from=feed}",
                "leave screen=detail context={exit=back, from=feed}",
                "create screen=detail", "enter screen=detail context={}", "leave screen=detail context={}"), screenLogs());
    }

    @Test
    public void pageHiddenBeforeItIsAddedEntersOnlyWhenShown() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DetailFragment fragment = new DetailFragment();
        // Hidden before it is attached, the fragment logs neither create nor enter when added;
        // both come only once it is shown.
        fragment.setUserVisibleHint(false);
        screenLogs();
        activity.getFragmentManager().beginTransaction().add(fragment, "detail").commitNow();
        assertTrue(screenLogs().isEmpty());
        fragment.setUserVisibleHint(true);
        assertEquals(List.of("create screen=detail", "enter screen=detail context={}"), screenLogs());
    }

    @Test
    public void fragmentPermissionResultsReachTheRegisteredAction() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DetailFragment fragment = new DetailFragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "detail").commitNow();
        String[] permissions = {Manifest.permission.CAMERA};
        List<String> told = new ArrayList<>();
        PermissionsManager.getInstance().requestPermissions(activity, permissions, (granted, denied) -> told.add("denied " + denied));
        // The result goes to the fragment, not the activity, so the denied list reaching the
        // lambda shows that the fragment forwards it to the action registered above.
        fragment.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("denied [android.permission.CAMERA]"), told);
    }
}
