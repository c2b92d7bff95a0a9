/*
 * Static helpers that format session milestones into single log lines under one tag, with errors
 * and failures at error level and the rest at info level. Nothing is stored, so the calls need no
 * particular order, and release only writes a line.
 */
package app.report;

import android.util.Log;

public final class EventLogger {
    public static final String TAG = "EventLogger";

    private EventLogger() {
    }

    public static void logInit(String podInfo, String rtcVersion, String sdkVersion, String podId, int captureMode) {
        Log.i(TAG, "init podInfo=" + podInfo + " rtc=" + rtcVersion + " sdk=" + sdkVersion + " podId=" + podId + " captureMode=" + captureMode);
    }

    /**
     * Every argument is concatenated as given, so null values print as "null".
     */
    public static void logStart(String appId, String roomId, String userId, String callingId, String requestUserId, String gameId,
                                String streamParams, String ports, String qp) {
        Log.i(TAG, "start appId=" + appId + " roomId=" + roomId + " userId=" + userId + " callingId=" + callingId
                + " requestUserId=" + requestUserId + " gameId=" + gameId + " params=" + streamParams + " ports=" + ports + " qp=" + qp);
    }

    public static void logFrameSize(int width, int height, String from) {
        Log.i(TAG, "frameSize " + width + "x" + height + " from=" + from);
    }

    /**
     * logError and logFailure differ only in the "failure" prefix, which lets the two kinds be
     * told apart when filtering the log.
     */
    public static void logError(String type, String message) {
        Log.e(TAG, type + " " + message);
    }

    public static void logFailure(String type, String message) {
        Log.e(TAG, "failure " + type + " " + message);
    }

    public static void logExit(String exitCode) {
        Log.i(TAG, "exit code=" + exitCode);
    }

    public static void logSummary(String summary) {
        Log.i(TAG, "summary " + summary);
    }

    public static void release() {
        Log.i(TAG, "release");
    }
}
