/*
 * Receives RTCEngine callbacks and hands each one to the StreamingEngineImpl it was built with;
 * the handler keeps no state of its own.
 */
package app.rtc.engine;

import com.ss.bytertc.engine.IRTCEngineEventHandler;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.volcengine.cloudgame.cgengine.StreamStats;

public class RtcEventHandler extends IRTCEngineEventHandler {
    private final StreamingEngineImpl engine;

    public RtcEventHandler(StreamingEngineImpl engine) {
        this.engine = engine;
    }

    @Override
    public void onUserJoined(UserInfo userInfo) {
        // A new user is recorded first and then sent the engine's current videoRotation, so the
        // user gets the orientation without waiting for a rotation change.
        this.engine.addRemoteUser(userInfo.getUid());
        this.engine.sendOrientationCommand(userInfo.getUid(), this.engine.videoRotation, false);
    }

    @Override
    public void onUserLeave(String uid, int reason) {
        this.engine.handleUserLeave(uid, reason);
    }

    @Override
    public void onUserMessageReceived(String uid, String message) {
        this.engine.handleUserInput(uid, message);
    }

    @Override
    public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
        this.engine.forwardStatus(state);
    }

    @Override
    public void onFirstLocalVideoFrameSent() {
        this.engine.forwardFirstFrameSent(true);
    }

    @Override
    public void onLocalStreamStats(LocalStreamStats localStats) {
        // Only the sent bitrate and frame rate are copied, into the b_4 video section of a fresh
        // StreamStats.
        StreamStats stats = new StreamStats();
        stats.b_4 = new StreamStats.VideoStats();
        stats.b_4.sentKBitrate = localStats.sentKBitrate;
        stats.b_4.sentFrameRate = localStats.sentFrameRate;
        this.engine.forwardStreamStats(stats);
    }
}
