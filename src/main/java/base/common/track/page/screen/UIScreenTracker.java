/*
 * Logs one screen's lifecycle: create, enter, events, and a single leave with the time spent.
 * Context maps passed to enter accumulate in a shared map that every later log line shows. Context
 * passed to leave is added only to that leave's copy.
 */
package base.common.track.page.screen;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class UIScreenTracker {
    public static final String TAG = "UIScreenTracker";

    private final ScreenRecord mRecord;
    private final Map<String, String> mContext = new HashMap<>();
    private long mEnterTime;
    private boolean mEntered;
    private boolean mLeft;

    public UIScreenTracker(ScreenRecord record) {
        mRecord = record;
    }

    public void create() {
        Log.i(TAG, "create screen=" + mRecord.name);
    }

    /**
     * Re-entering resets the left flag and the start time, so each enter allows one more leave.
     */
    public void enter(Map<String, String> context) {
        if (context != null) {
            mContext.putAll(context);
        }
        mEnterTime = SystemClock.elapsedRealtime();
        mEntered = true;
        mLeft = false;
        Log.i(TAG, "enter screen=" + mRecord.name + " context=" + mContext);
    }

    public void onEvent(ScreenEvent event) {
        if (event != null) {
            Log.i(TAG, "event screen=" + mRecord.name + " event=" + event + " context=" + mContext);
        }
    }

    public void leave(Map<String, String> context) {
        // A leave before any enter, or a second leave after the first, logs nothing.
        if (!mEntered || mLeft) {
            return;
        }
        Map<String, String> leaveContext = new HashMap<>(mContext);
        if (context != null) {
            leaveContext.putAll(context);
        }
        mLeft = true;
        // The duration uses elapsedRealtime, so entering at 1000 and leaving at 4500 logs 3500ms
        // even if the device slept in between.
        Log.i(TAG, "leave screen=" + mRecord.name + " duration=" + (SystemClock.elapsedRealtime() - mEnterTime) + "ms context=" + leaveContext);
    }

    public boolean hasLeft() {
        return mLeft;
    }
}
