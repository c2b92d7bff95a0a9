// Part of the RTC SDK stand-in (the real SDK is not served here): engines in one JVM meet in shared rooms and route
// users, messages and frames to each other.
package com.ss.bytertc.engine;

import android.content.Context;
import android.opengl.EGLContext;

import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.ClientRole;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.VideoEncoderConfig;
import com.ss.bytertc.engine.video.VideoFrame;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class RTCEngine {
    public static long statsIntervalMs = 2000;

    private static final Map<String, List<RTCEngine>> ROOMS = new HashMap<>();

    private final String mAppId;
    private final IRTCEngineEventHandler mHandler;
    private final JSONObject mParameters;
    private final ExecutorService mEvents = Executors.newSingleThreadExecutor(daemon("rtc-events"));
    private final ScheduledExecutorService mStats = Executors.newSingleThreadScheduledExecutor(daemon("rtc-stats"));
    private final AtomicBoolean mFirstFrameSent = new AtomicBoolean();
    private final AtomicLong mSentFrames = new AtomicLong();
    private final AtomicLong mSentBytes = new AtomicLong();
    private volatile ClientRole mRole;
    private volatile boolean mExternalVideo;
    private volatile boolean mExternalAudio;
    private volatile VideoEncoderConfig mEncoderConfig;
    private volatile boolean mRemoteAudioMuted;
    private volatile boolean mRemoteVideoMuted;
    private volatile boolean mLocalAudioMuted;
    private volatile boolean mLocalVideoMuted;
    private String mRoomKey;
    private UserInfo mUser;
    private ScheduledFuture<?> mStatsTask;

    private RTCEngine(String appId, IRTCEngineEventHandler handler, JSONObject parameters) {
        mAppId = appId;
        mHandler = handler;
        mParameters = parameters;
    }

    public static String getSdkVersion() {
        return "3.0.0-standin";
    }

    public static RTCEngine createRTCEngine(Context context, String appId, IRTCEngineEventHandler handler,
                                            EGLContext sharedContext, JSONObject parameters) {
        if (appId == null || appId.isEmpty() || handler == null) {
            return null;
        }
        return new RTCEngine(appId, handler, parameters == null ? new JSONObject() : parameters);
    }

    public JSONObject getParameters() {
        return mParameters;
    }

    public void destroy() {
        leaveRoom();
        mStats.shutdownNow();
        mEvents.shutdown();
    }

    public int setClientRole(ClientRole role) {
        mRole = role;
        return 0;
    }

    public int setExternalVideoSource(boolean enable, boolean useTexture, boolean screenContent, boolean autoRotate) {
        mExternalVideo = enable;
        return 0;
    }

    public int setVideoEncoderConfig(VideoEncoderConfig config) {
        mEncoderConfig = config;
        return 0;
    }

    public VideoEncoderConfig getVideoEncoderConfig() {
        return mEncoderConfig;
    }

    public int getTargetKBitrate() {
        VideoEncoderConfig config = mEncoderConfig;
        return config == null ? 0 : config.maxBitrateKbps;
    }

    public int getTargetFrameRate() {
        VideoEncoderConfig config = mEncoderConfig;
        return config == null ? 0 : config.frameRate;
    }

    public int enableExternalAudioDevice(AudioFormat recordingFormat, AudioFormat playbackFormat) {
        mExternalAudio = true;
        return 0;
    }

    public boolean pushExternalVideoFrame(VideoFrame frame, boolean sharedTexture) {
        if (frame == null || !mExternalVideo || mRole != ClientRole.CLIENT_ROLE_BROADCASTER) {
            return false;
        }
        boolean muted = mLocalVideoMuted;
        if (!sendToOthers(other -> !muted && !other.mRemoteVideoMuted,
                (handler, uid) -> handler.onRemoteVideoFrame(uid, frame, sharedTexture))) {
            return false;
        }
        mSentFrames.incrementAndGet();
        if (frame.type == VideoFrame.Type.TEXTURE) {
            mSentBytes.addAndGet((long) frame.width * frame.height * 3 / 2);
        } else if (frame.buffer != null) {
            mSentBytes.addAndGet(frame.buffer.remaining());
        }
        if (mFirstFrameSent.compareAndSet(false, true)) {
            post(IRTCEngineEventHandler::onFirstLocalVideoFrameSent);
        }
        return true;
    }

    public int pushExternalAudioFrame(AudioFrame frame) {
        if (frame == null || !mExternalAudio) {
            return -1;
        }
        boolean muted = mLocalAudioMuted;
        boolean sent = sendToOthers(other -> !muted && !other.mRemoteAudioMuted,
                (handler, uid) -> handler.onRemoteAudioFrame(uid, frame));
        return sent ? 0 : -1;
    }

    public void muteAllRemoteAudio(boolean mute) {
        mRemoteAudioMuted = mute;
    }

    public void muteAllRemoteVideo(boolean mute) {
        mRemoteVideoMuted = mute;
    }

    public void muteLocalAudio(boolean mute) {
        mLocalAudioMuted = mute;
    }

    public void muteLocalVideo(boolean mute) {
        mLocalVideoMuted = mute;
    }

    public int joinRoom(String token, String roomId, UserInfo userInfo, ChannelProfile profile) {
        if (roomId == null || roomId.isEmpty() || userInfo == null) {
            return -1;
        }
        synchronized (ROOMS) {
            if (mRoomKey != null || mStats.isShutdown()) {
                return -1;
            }
            mRoomKey = mAppId + '\u0000' + roomId;
            mUser = userInfo;
            mFirstFrameSent.set(false);
            mSentFrames.set(0);
            mSentBytes.set(0);
            post(handler -> handler.onRoomStateChanged(roomId, userInfo.getUid(), 0, "{}"));
            List<RTCEngine> members = ROOMS.computeIfAbsent(mRoomKey, key -> new ArrayList<>());
            for (RTCEngine other : members) {
                UserInfo present = other.mUser;
                post(handler -> handler.onUserJoined(present));
                other.post(handler -> handler.onUserJoined(userInfo));
            }
            members.add(this);
            long interval = Math.max(1, statsIntervalMs);
            mStatsTask = mStats.scheduleAtFixedRate(() -> reportStats(interval), interval, interval, TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    public int leaveRoom() {
        synchronized (ROOMS) {
            if (mRoomKey == null) {
                return -1;
            }
            List<RTCEngine> members = ROOMS.get(mRoomKey);
            members.remove(this);
            String uid = mUser.getUid();
            for (RTCEngine other : members) {
                other.post(handler -> handler.onUserLeave(uid, 0));
            }
            if (members.isEmpty()) {
                ROOMS.remove(mRoomKey);
            }
            mStatsTask.cancel(false);
            mStatsTask = null;
            mRoomKey = null;
            mUser = null;
        }
        return 0;
    }

    public int sendUserMessage(String uid, String message) {
        synchronized (ROOMS) {
            if (mRoomKey == null) {
                return -1;
            }
            String sender = mUser.getUid();
            for (RTCEngine other : ROOMS.get(mRoomKey)) {
                if (other.mUser.getUid().equals(uid)) {
                    other.post(handler -> handler.onUserMessageReceived(sender, message));
                    return 0;
                }
            }
        }
        return -1;
    }

    private boolean sendToOthers(Predicate<RTCEngine> receives, BiConsumer<IRTCEngineEventHandler, String> event) {
        synchronized (ROOMS) {
            if (mRoomKey == null) {
                return false;
            }
            String sender = mUser.getUid();
            for (RTCEngine other : ROOMS.get(mRoomKey)) {
                if (other != this && receives.test(other)) {
                    other.post(handler -> event.accept(handler, sender));
                }
            }
        }
        return true;
    }

    private void reportStats(long intervalMs) {
        long frames = mSentFrames.getAndSet(0);
        long bytes = mSentBytes.getAndSet(0);
        LocalStreamStats stats = new LocalStreamStats(Math.round(frames * 1000f / intervalMs),
                Math.round(bytes * 8f / intervalMs));
        post(handler -> handler.onLocalStreamStats(stats));
    }

    private void post(Consumer<IRTCEngineEventHandler> event) {
        try {
            mEvents.execute(() -> event.accept(mHandler));
        } catch (RejectedExecutionException ignored) {
        }
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
