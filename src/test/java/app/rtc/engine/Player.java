/*
 * Joins a second RTC engine to a room as a given user and turns each engine callback into an item
 * on a blocking queue. Join and leave notices and non-JSON text go to events, and parsed JSON goes
 * to messages. Video frames, with their shared-texture flag, and audio frames go to their own
 * queues. Tests read the queues with next, which waits up to five seconds and fails when nothing
 * arrives, and reach the pod with send.
 */
package app.rtc.engine;

import static org.junit.Assert.assertNotNull;

import com.ss.bytertc.engine.IRTCEngineEventHandler;
import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.VideoFrame;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The remote player: a second engine of the RTC stand-in in the pod's room. */
public class Player extends IRTCEngineEventHandler {
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    public final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
    public final BlockingQueue<Object[]> videoFrames = new LinkedBlockingQueue<>();
    public final BlockingQueue<AudioFrame> audioFrames = new LinkedBlockingQueue<>();
    public final RTCEngine engine;

    public Player(String appId, String roomId, String uid) {
        engine = RTCEngine.createRTCEngine(RuntimeEnvironment.getApplication(), appId, this, null, null);
        // Joins at once in the cloud-game channel profile with a fixed token, so constructing a
        // Player is enough for other room members to see it join.
        engine.joinRoom("token", roomId, UserInfo.create(uid, ""), ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME);
    }

    public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // The five-second poll both paces the test and turns a missing callback into an assertion
        // failure instead of a hang.
        T item = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing arrived", item);
        return item;
    }

    public void send(String podUid, String json) {
        engine.sendUserMessage(podUid, json);
    }

    @Override
    public void onUserJoined(UserInfo userInfo) {
        events.add("joined " + userInfo.getUid());
    }

    @Override
    public void onUserLeave(String uid, int reason) {
        events.add("left " + uid);
    }

    @Override
    public void onUserMessageReceived(String uid, String message) {
        try {
            messages.add(new JSONObject(message));
        } catch (Exception e) {
            events.add("text " + message);
        }
    }

    @Override
    public void onRemoteVideoFrame(String uid, VideoFrame frame, boolean sharedTexture) {
        // Stored as a two-element array, the frame first and the sharedTexture flag second, so
        // tests read [0] and [1].
        videoFrames.add(new Object[] {frame, sharedTexture});
    }

    @Override
    public void onRemoteAudioFrame(String uid, AudioFrame frame) {
        audioFrames.add(frame);
    }
}
