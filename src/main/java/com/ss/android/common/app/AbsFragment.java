/*
 * Base fragment that keeps its own lifecycle flags, passes resume, pause, stop and destroy on to
 * registered monitors, and runs a page-tracking session through UIScreenTracker. A tracker is
 * built on resume, or when the fragment becomes visible to the user. It is then entered with the
 * pending enter context and any queued events. On pause, or when the fragment is hidden, the
 * tracker is left and dropped. Subclasses take part by returning a screen name from getScreenName.
 * The fragment also passes permission results to PermissionsManager and can hold objects by strong
 * reference until onDestroy.
 */
package com.ss.android.common.app;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import base.common.monitor.state.screen.ScreenStatusManager;
import base.common.util.collection.observer.ObserverList;
import base.common.track.page.screen.ScreenEvent;
import base.common.track.page.screen.ScreenRecord;
import base.common.track.page.screen.ScreenRecord.ScreenRecordBuilder;
import base.common.track.page.screen.UIScreenTracker;

import com.ss.android.common.app.permission.PermissionsManager;
import com.ss.android.night.NightModeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbsFragment extends Fragment implements IComponent, UIScreenContext, LifeCycleInvoker,
        IStrongRefContainer {

    /**
     * Monitors receive onResume, onPause, onStop and onDestroy from this fragment. Null entries
     * are skipped, and the list is emptied after onDestroy, so no registration outlives the
     * fragment.
     */
    public ObserverList<LifeCycleMonitor> mMonitors = new ObserverList<>();
    /**
     * True from onResume until onPause or onStop, and read through isActive.
     */
    public boolean mStatusActive;
    /**
     * True from onViewCreated until onDestroyView or onDestroy, and read through isViewValid.
     */
    public boolean mStatusViewValid;
    /**
     * Set to true only in onDestroy, and read through isDestroyed.
     */
    public boolean mStatusDestroyed;

    /**
     * Created on first use by putToStrongRefContainer. Its entries exist only to stay reachable
     * until onDestroy clears the list.
     */
    public List<Object> mStrongRefContainer;
    /**
     * Non-null only while a tracking session is entered. screenDestroyAndLeave sets it back to
     * null, so each resume or visible period gets a fresh tracker.
     */
    public UIScreenTracker mUIScreen; // 延迟初始化
    /**
     * Filled by setEnterContext, passed to the next enter and then cleared, so each value applies
     * to one session only.
     */
    public Map<String, String> mScreenEnterContext = new HashMap<>();
    /**
     * Events queued by addEventToList, replayed into the tracker on the next enter and then
     * cleared.
     */
    public List<ScreenEvent> mPreListEvent = new ArrayList<>();
    /**
     * Filled by setLeaveContext, passed to the next leave and then cleared.
     */
    public Map<String, String> mScreenLeaveContext = new HashMap<>();

    @Override
    public void registerLifeCycleMonitor(LifeCycleMonitor monitor) {
        mMonitors.add(monitor);
    }

    @Override
    public void unregisterLifeCycleMonitor(LifeCycleMonitor monitor) {
        mMonitors.remove(monitor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatusActive = false;
        mStatusViewValid = false;
        mStatusDestroyed = false;
    }

    public ScreenRecordBuilder createScreenRecordBuilder() {
        String name = getScreenName();
        // A null or empty name yields null, which onCreateScreen treats as no tracking. The
        // default getScreenName returns null, so without an override the fragment never tracks.
        if (name != null && name.length() > 0) {
            return new ScreenRecordBuilder().setName(name);
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        mStatusViewValid = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Adds a fixed true flag to the saved bundle before the superclass writes its own
            // state.
            outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mStatusActive = true;
        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                if (monitor != null) {
                    monitor.onResume();
                }
            }
        }
        if (mUIScreen == null) {
            // A name such as "feed_null" passes the null check but ends in "null", so no session
            // starts. The session also waits for a true user-visible hint; otherwise
            // setUserVisibleHint(true) starts it later.
            if (getScreenName() != null && !getScreenName().endsWith("null")) {
                if (this.getUserVisibleHint()) {
                    screenCreateAndEnter();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mStatusActive = false;
        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                if (monitor != null) {
                    monitor.onPause();
                }
            }
        }
        // Every pause ends the session, so each resume and pause pair gives at most one enter and
        // one leave.
        screenDestroyAndLeave();
    }

    @Override
    public void onStop() {
        super.onStop();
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
    public void onDestroyView() {
        // A subclass that implements NightModeManager.Listener is unregistered here, before the
        // superclass tears down the view.
        if (this instanceof NightModeManager.Listener) {
            NightModeManager.unregisterListener((NightModeManager.Listener) this);
        }
        super.onDestroyView();
        mStatusViewValid = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mStatusViewValid = false;
        mStatusDestroyed = true;
        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                if (monitor != null) {
                    monitor.onDestroy();
                }
            }
            // The list is cleared only after every monitor has received onDestroy.
            mMonitors.clear();
        }
        if (mStrongRefContainer != null) {
            mStrongRefContainer.clear();
        }

    }

    @Override
    public boolean isActive() {
        return mStatusActive;
    }

    @Override
    public boolean isViewValid() {
        return mStatusViewValid;
    }

    @Override
    public boolean isDestroyed() {
        return mStatusDestroyed;
    }

    private void onCreateScreen() {
        ScreenRecordBuilder builder = createScreenRecordBuilder();
        ScreenRecord record = null;
        if (builder != null) {
            record = builder.build();
        }
        // Both a built record and a true getScreenSwitch are needed. Otherwise mUIScreen stays
        // null, and screenCreateAndEnter skips its enter step.
        if (record != null && getScreenSwitch()) {
            mUIScreen = new UIScreenTracker(record);
            mUIScreen.create();
        }
    }

    /**
     * Starts a session on demand when there is no tracker, or when the current tracker reports
     * that it has left. An entered tracker is left untouched, so repeated calls do not enter
     * twice.
     */
    public void createScreen() {
        if (mUIScreen == null) {
            screenCreateAndEnter();
        } else {
            if (mUIScreen.hasLeft()) {
                screenCreateAndEnter();
            }
        }
    }

    private void screenCreateAndEnter() {
        onCreateScreen();
        if (mUIScreen != null) {
            // Each session start installs a ScreenStatusManager listener. It forwards visibility
            // changes to setUserVisibleHint, but only while a FragmentManager is attached.
            ScreenStatusManager.setListener(new ScreenStatusManager.ScreenStatusListener() {
                @Override
                public void changeScreenStatus(boolean visible) {
                    if (getFragmentManager() != null) {
                        AbsFragment.this.setUserVisibleHint(visible);
                    }
                }
            });
            // Enter runs before the queued events are replayed, so those events land inside the
            // new session.
            mUIScreen.enter(mScreenEnterContext);
            if (mScreenEnterContext != null) {
                mScreenEnterContext.clear();
            }
            if (mPreListEvent != null && !mPreListEvent.isEmpty()) {
                for (ScreenEvent event : mPreListEvent) {
                    mUIScreen.onEvent(event);
                }
                mPreListEvent.clear();
            }
        }
    }

    /**
     * Dropped when no session is active. Use addEventToList to keep an event for the next enter.
     */
    public void onScreenEvent(String name) {
        if (mUIScreen != null) {
            mUIScreen.onEvent(ScreenEvent.ofScreen(name));
        }
    }

    public void onScreenEvent(ScreenEvent event) {
        if (mUIScreen != null) {
            mUIScreen.onEvent(event);
        }
    }

    public void onOtherEvent(String name) {
        if (mUIScreen != null) {
            mUIScreen.onEvent(ScreenEvent.ofOther(name));
        }
    }

    public String getScreenName() {
        return null;
    }

    /**
     * Appends even while a session is active. In that case the event is delivered only on the
     * following enter.
     */
    public void addEventToList(ScreenEvent event) {
        if (mPreListEvent != null) {
            mPreListEvent.add(event);
        }
    }

    @Override
    public void setEnterContext(Map<String, String> enterContext) {
        // A null or empty map is ignored. Otherwise entries are merged, and a repeated key keeps
        // the latest value until the next enter clears it.
        if (enterContext == null || enterContext.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : enterContext.entrySet()) {
            mScreenEnterContext.put(entry.getKey(), entry.getValue());
        }
    }

    public void setLeaveContext(Map<String, String> leaveContext) {
        // Same merge rules as setEnterContext, applied to the context passed to the next leave.
        if (leaveContext == null || leaveContext.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : leaveContext.entrySet()) {
            mScreenLeaveContext.put(entry.getKey(), entry.getValue());
        }
    }

    private void screenDestroyAndLeave() {
        // With no tracker, nothing happens and the leave context is kept for a later session.
        if (mUIScreen != null) {
            mUIScreen.leave(mScreenLeaveContext);
            if (mScreenLeaveContext != null) {
                mScreenLeaveContext.clear();
            }
            mUIScreen = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Before the fragment is attached only the hint is kept; onResume reads it later.
        super.setUserVisibleHint(isVisibleToUser);
        if (getFragmentManager() == null) {
            return;
        }
        // Once attached, a true hint starts a session only if none is running, and a false hint
        // leaves the current one.
        if (isVisibleToUser) {
            if (mUIScreen == null) {
                screenCreateAndEnter();
            }
        } else {
            screenDestroyAndLeave();
        }
    }

    /**
     * 方法可以被复写，默认打开
     */
    public boolean getScreenSwitch() {
        // Returning false stops onCreateScreen from building a tracker, so enter, leave and every
        // event call do nothing.
        return true;
    }
    ////////////////////////// 权限

    /**
     * 处理授权后事件
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the result and the host activity to the PermissionsManager singleton.
        PermissionsManager.getInstance().notifyPermissionsChange(getActivity(), permissions, grantResults);
    }

    ///////////////强引用工具
    @Override
    public <T> T putToStrongRefContainer(T t) {
        // A null argument is returned as is, without creating the list.
        if (t == null) {
            return t;
        }
        if (mStrongRefContainer == null) {
            mStrongRefContainer = new ArrayList<>();
        }
        // Duplicates are allowed, so each add needs its own remove.
        mStrongRefContainer.add(t);
        return t;
    }

    @Override
    public <T> void removeFromStrongRefContainer(T t) {
        if (t != null && mStrongRefContainer != null) {
            // List.remove drops only the first equal entry.
            mStrongRefContainer.remove(t);
        }
    }
}
