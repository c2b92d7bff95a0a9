/*
 * Owns the one process-wide RTCEngine and the encoder settings applied to it. The static device id
 * and QP bounds and the public gop field must be set before the calls that read them: create reads
 * the device id, and applyVideoEncoderConfig reads QP and gop. create builds the engine's JSON
 * parameters, replaces any earlier instance and returns the wrapper. Most other methods pass
 * straight through to the engine.
 */
package app.rtc.engine;

import android.content.Context;
import android.opengl.EGLContext;
import android.text.TextUtils;
import android.util.Log;

import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.ClientRole;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.VideoEncoderConfig;
import com.ss.bytertc.engine.video.VideoFrame;

import org.json.JSONException;
import org.json.JSONObject;

public final class RtcEngineWrapper {
    private static final String TAG = "ByteStreamingSDK";
    /**
     * Indexed by the HEIGHT_ constants; slot 0 holds 0, so an index of 0 never selects a height.
     */
    private static final int[] HEIGHTS = {0, 360, 480, 540, 720, 1080};
    public static final int HEIGHT_360 = 1;
    public static final int HEIGHT_480 = 2;
    public static final int HEIGHT_540 = 3;
    public static final int HEIGHT_720 = 4;
    public static final int HEIGHT_1080 = 5;
    private static final int FRAME_RATE = 30;

    /**
     * Key frame interval in seconds, handed to the encoder config.
     */
    public static int gop;
    private static String deviceId;
    private static int minQp;
    private static int maxQp;
    private static RtcEngineWrapper instance;

    public final RTCEngine engine;
    /**
     * Target encode height in pixels. It stays 0 until setHeight receives an index from 1 to 5,
     * and while it is 0 the stream's own size is encoded.
     */
    private int height;

    private RtcEngineWrapper(RTCEngine engine) {
        this.engine = engine;
    }

    /**
     * Synchronized with destroy so that only one swap of the shared instance runs at a time.
     */
    public static synchronized RtcEngineWrapper create(Context context, String appId, RtcEventHandler handler, EGLContext eglContext,
                                                       int iceStart, int iceEnd, int p2sStart, int p2sEnd, String p2sIp) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("device_id", deviceId);
            // A range is sent only when its start is positive and its end is not below the start;
            // for example 5000 and 5100 give "5000-5100". Otherwise the key is left out.
            if (iceStart > 0 && iceEnd >= iceStart) {
                parameters.put("ice_port_range", iceStart + "-" + iceEnd);
            }
            // The relay address and its port range are added together, and only when the address
            // is non-empty and the range is valid.
            if (!TextUtils.isEmpty(p2sIp) && p2sStart > 0 && p2sEnd >= p2sStart) {
                parameters.put("p2s_ip", p2sIp);
                parameters.put("p2s_port_range", p2sStart + "-" + p2sEnd);
            }
        } catch (JSONException e) {
            // A JSON failure is only logged, and creation goes on with whatever keys were already
            // added.
            Log.e(TAG, "RtcEngineWrapper parameters " + e);
        }
        RTCEngine engine = RTCEngine.createRTCEngine(context, appId, handler, eglContext, parameters);
        // On failure null is returned before destroy runs, so any existing instance stays in
        // place.
        if (engine == null) {
            return null;
        }
        // The old engine is destroyed only after the new one exists, so both are alive for a short
        // time.
        destroy();
        instance = new RtcEngineWrapper(engine);
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.engine.destroy();
            instance = null;
        }
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    public static void setQp(int min, int max) {
        minQp = min;
        maxQp = max;
    }

    public void setClientRole(ClientRole role) {
        this.engine.setClientRole(role);
    }

    public void setExternalVideoSource(boolean enable, boolean useTexture, boolean screenContent, boolean autoRotate) {
        this.engine.setExternalVideoSource(enable, useTexture, screenContent, autoRotate);
    }

    public void applyVideoEncoderConfig(MediaConfig config) {
        if (config.streams.isEmpty()) {
            return;
        }
        MediaConfig.VideoStreamDescription stream = config.streams.get(0);
        // A non-positive video dimension falls back to the frame dimension.
        int width = stream.videoWidth > 0 ? stream.videoWidth : stream.frameWidth;
        int height = stream.videoHeight > 0 ? stream.videoHeight : stream.frameHeight;
        // Example: a 1080x1920 frame with a 0x0 video size and a target height of 720 gives width
        // 1080*720/1920 = 405, cleared to the even 404, and height 720.
        if (this.height > 0 && height > 0) {
            // Scales the width by the same ratio as the height to keep the aspect ratio, and
            // masking off bit 0 rounds the result down to an even number.
            width = (width * this.height / height) & ~1;
            height = this.height;
        }
        // The fourth argument is width times height times 30 divided by 10000 in integer math; for
        // 404x720 that gives 872.
        VideoEncoderConfig encoderConfig = new VideoEncoderConfig(width, height, FRAME_RATE, width * height * FRAME_RATE / 10000);
        encoderConfig.minQp = minQp;
        encoderConfig.maxQp = maxQp;
        encoderConfig.keyFrameIntervalSec = gop;
        this.engine.setVideoEncoderConfig(encoderConfig);
    }

    /**
     * Out-of-range indices, including 0 and the -1 from ClarityMapper, leave the current height
     * unchanged.
     */
    public void setHeight(int clarityIndex) {
        if (clarityIndex > 0 && clarityIndex < HEIGHTS.length) {
            this.height = HEIGHTS[clarityIndex];
        }
    }

    public void enableExternalAudio(AudioFormat recordingFormat, AudioFormat playbackFormat) {
        this.engine.enableExternalAudioDevice(recordingFormat, playbackFormat);
    }

    public boolean pushVideoFrame(VideoFrame frame) {
        return this.engine.pushExternalVideoFrame(frame, false);
    }

    /**
     * Differs from pushVideoFrame only in passing the caller's flag instead of false.
     */
    public boolean pushVideoFrameWithFlag(VideoFrame frame, boolean sharedTexture) {
        return this.engine.pushExternalVideoFrame(frame, sharedTexture);
    }

    public int pushAudioFrame(AudioFrame frame) {
        return this.engine.pushExternalAudioFrame(frame);
    }

    public void muteAllRemoteAudio(boolean mute) {
        this.engine.muteAllRemoteAudio(mute);
    }

    public void muteAllRemoteVideo(boolean mute) {
        this.engine.muteAllRemoteVideo(mute);
    }

    public void muteLocalAudio(boolean mute) {
        this.engine.muteLocalAudio(mute);
    }

    public void muteLocalVideo(boolean mute) {
        this.engine.muteLocalVideo(mute);
    }

    public int joinChannel(String token, String roomId, UserInfo userInfo, ChannelProfile profile) {
        return this.engine.joinRoom(token, roomId, userInfo, profile);
    }

    public int leaveChannel() {
        return this.engine.leaveRoom();
    }

    public int sendUserMessage(String uid, String message) {
        return this.engine.sendUserMessage(uid, message);
    }

    public int getTargetKBitrate() {
        return this.engine.getTargetKBitrate();
    }

    public int getTargetFrameRate() {
        return this.engine.getTargetFrameRate();
    }
}
