// Part of the RTC SDK stand-in (the real SDK is not served here): engine callbacks, all no-ops by default.
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.VideoFrame;

public abstract class IRTCEngineEventHandler {
    public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
    }

    public void onUserJoined(UserInfo userInfo) {
    }

    public void onUserLeave(String uid, int reason) {
    }

    public void onUserMessageReceived(String uid, String message) {
    }

    public void onFirstLocalVideoFrameSent() {
    }

    public void onLocalStreamStats(LocalStreamStats stats) {
    }

    public void onRemoteVideoFrame(String uid, VideoFrame frame, boolean sharedTexture) {
    }

    public void onRemoteAudioFrame(String uid, AudioFrame frame) {
    }
}
