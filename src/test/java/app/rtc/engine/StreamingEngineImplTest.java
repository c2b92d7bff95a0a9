/*
 * Robolectric tests that drive StreamingEngineImpl against the RTC engine, with Player peers
 * joined to the same room and MockWebServer for transfers. The test class is itself the
 * IEngineEventHandle, so every engine callback lands as a string in mEvents or as a StreamStats in
 * mStats. Tests assert on these in arrival order. setUp shortens the stats and check intervals to
 * 100 ms so periodic behavior shows up within next's five-second wait. tearDown destroys the
 * current engine and every Player that was created.
 */
package app.rtc.engine;

import static app.rtc.engine.Player.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import app.display.mirror.RequestSigner;

import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.video.VideoFrame;
import com.volcengine.cloudgame.cgengine.IEngineEventHandle;
import com.volcengine.cloudgame.cgengine.PodInfo;
import com.volcengine.cloudgame.cgengine.StreamStats;
import com.volcengine.cloudgame.cgengine.UserDataResult;
import com.volcengine.cloudgame.cgengine.Vibration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stream.capture.FrameInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class StreamingEngineImplTest implements IEngineEventHandle {
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<StreamStats> mStats = new LinkedBlockingQueue<>();
    private final List<Player> mPlayers = new ArrayList<>();
    private StreamingEngineImpl mEngine;

    @Before
    public void setUp() {
        // Both intervals are static fields, so each test starts from 100 ms; a test that needs a
        // different value overrides it after setUp.
        RTCEngine.statsIntervalMs = 100;
        StreamingEngineImpl.checkIntervalMs = 100;
    }

    @After
    public void tearDown() {
        // A test that destroys the engine itself sets mEngine to null so tearDown does not destroy
        // it a second time.
        if (mEngine != null) {
            mEngine.destroyEngine();
        }
        for (Player player : mPlayers) {
            player.engine.destroy();
        }
    }

    private StreamingEngineImpl newEngine(int captureMode) {
        // Each call replaces mEngine, so tearDown only destroys the latest engine. A test that
        // builds two engines must destroy the first one itself.
        mEngine = new StreamingEngineImpl(RuntimeEnvironment.getApplication(), new PodInfo("pod-1", "bytedance"), this, captureMode);
        return mEngine;
    }

    private StreamingEngineImpl started(int captureMode) {
        // The six-argument start is expected to return the engine itself. Tests that need settings
        // applied before starting call newEngine and start on their own.
        assertSame(newEngine(captureMode), mEngine.startGameStreaming("pod", "game", "call", "app", "token", "room"));
        return mEngine;
    }

    /**
     * Waits for both sides of the join: the engine's onPlayerJoin for uid, and the Player's notice
     * that "pod", the user id of the six-argument start, is in the room.
     */
    private Player player(String uid) throws InterruptedException {
        Player player = new Player("app", "room", uid);
        mPlayers.add(player);
        assertEquals("joined " + uid, next(mEvents));
        assertEquals("joined pod", next(player.events));
        return player;
    }

    /**
     * Builds the encrypted parameter for the four-argument start. The plaintext is encrypted with
     * AES-CBC and PKCS5 padding, keyed by the 16-byte MD5 digest of a passphrase. A fresh random
     * 16-byte IV goes before the ciphertext, and the result is Base64-encoded without line wraps.
     * Example: a 20-byte plaintext pads to 32 bytes, so the blob is 48 bytes and the string is 64
     * characters.
     */
    static String byteParam(String plain) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] key = MessageDigest.getInstance("MD5").digest("YOUR_PARAM_SECRET".getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(ByteBuffer.allocate(16 + body.length).put(iv).put(body).array(), Base64.NO_WRAP);
    }

    private static FrameInfo bufferFrame(int width, int height) {
        FrameInfo frame = new FrameInfo();
        frame.width = width;
        frame.stride = width;
        frame.height = height;
        frame.format = 1;
        // The buffer holds 1.5 bytes per pixel, so a 64x64 frame needs 6144 bytes. It is direct,
        // and stride equals width so rows carry no padding.
        frame.buffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
        return frame;
    }

    @Test
    public void frameSizeComesFromTheDisplayInBothCaptureModes() {
        // Capture mode 0 is expected to build an inner capture, while mode 1 leaves it null. Both
        // modes are expected to take the frame size from the Robolectric display, 320x470.
        StreamingEngineImpl inner = newEngine(0);
        assertTrue(inner.innerCapture != null);
        assertEquals(320, inner.frameWidth);
        assertEquals(470, inner.frameHeight);
        // Destroyed here because newEngine is about to overwrite mEngine, and tearDown would only
        // reach the second engine.
        inner.destroyEngine();
        StreamingEngineImpl external = newEngine(1);
        assertNull(external.innerCapture);
        assertEquals(470, external.frameHeight);
    }

    @Test
    public void byteParamStartJoinsItsRoomAsItsUser() throws Exception {
        // The Player is already in room7 before the engine starts, so the engine's join shows up
        // as a Player event under the user id from the parameter.
        Player player = new Player("app7", "room7", "player");
        mPlayers.add(player);
        newEngine(1);
        // The plaintext has eight '&'-separated fields. The assertions below look for room7 as the
        // room, 720 as the video width and pod-user as the joining user.
        String param = byteParam("app7&room7&tok&pod-user&720&1280&0&-1");
        // The first argument does not set the user here, as the join notice for pod-user rather
        // than "ignored" shows.
        assertSame(mEngine, mEngine.startGameStreaming("ignored", "game", "call", param));
        assertEquals("room7", mEngine.roomId);
        assertEquals(720, MediaConfig.videoWidth);
        assertEquals("joined pod-user", next(player.events));

        // Malformed parameters make start return null: a 16-byte blob that is only the size of an
        // IV, a 48-byte blob of zeros, and a plaintext with only three fields.
        assertNull(mEngine.startGameStreaming("u", "g", "c", Base64.encodeToString(new byte[16], Base64.NO_WRAP)));
        assertNull(mEngine.startGameStreaming("u", "g", "c", Base64.encodeToString(new byte[48], Base64.NO_WRAP)));
        assertNull(mEngine.startGameStreaming("u", "g", "c", byteParam("too&few&fields")));
    }

    @Test
    public void sixArgumentStartJoinsWithItsOwnUserId() throws Exception {
        Player player = new Player("app", "room", "player");
        mPlayers.add(player);
        started(1);
        // The six-argument start joins under the user id "pod".
        assertEquals("joined pod", next(player.events));
    }

    @Test
    public void playerJoinLearnsOrientationAndLeaveClosesOnce() throws Exception {
        started(0);
        Player first = player("p1");
        // On join, the engine sends the player a JSON message with command 3 whose orientation
        // field equals the engine's videoRotation.
        JSONObject orientation = next(first.messages);
        assertEquals(3, orientation.getInt("command"));
        assertEquals(mEngine.videoRotation, orientation.getInt("orientation"));

        Player second = player("p2");
        // Both players leave, but only one close arrives, for p1 with reason 0. The 300 ms poll
        // then checks that no second close follows.
        first.engine.leaveRoom();
        second.engine.leaveRoom();
        assertEquals("close p1 0", next(mEvents));
        assertNull(mEvents.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void playerMessagesControlCloseClarityAndAcks() throws Exception {
        // A 60-second check interval keeps the engine's periodic check from running during this
        // test; it overrides the 100 ms from setUp.
        StreamingEngineImpl.checkIntervalMs = 60_000;
        started(1);
        Player player = player("p1");
        // A message with op_type 1 reaches onPlayerControl unchanged, tagged with the sender's
        // uid.
        player.send("pod", "{\"op_type\":1,\"key\":4}");
        assertEquals("control p1 {\"op_type\":1,\"key\":4}", next(mEvents));

        // op_type 20 carries a clarity request; here event_data is a JSON string inside the JSON.
        // Clarity 1 is answered with command 20 and result 0, and it sets the encoder height to
        // 720.
        player.send("pod", "{\"op_type\":20,\"event_data\":\"{\\\"clarity\\\":1}\"}");
        JSONObject result = next(player.messages);
        assertEquals(20, result.getInt("command"));
        assertEquals(0, result.getJSONObject("data").getInt("result"));
        assertEquals(720, mEngine.rtcEngine.engine.getVideoEncoderConfig().height);
        // The same request with event_data as an object and clarity 9 is refused with result 1 and
        // from 1.
        player.send("pod", "{\"op_type\":20,\"event_data\":{\"clarity\":9}}");
        JSONObject refused = next(player.messages).getJSONObject("data");
        assertEquals(1, refused.getInt("result"));
        assertEquals(1, refused.getInt("from"));

        // op_type 255 asks for acks on the next 2 frames under check id c9. op_type 7 then closes
        // p1 with reason 1, and the ack request still applies to frames pushed after the close.
        player.send("pod", "{\"op_type\":255,\"event_data\":\"{\\\"frames\\\":2,\\\"check_id\\\":\\\"c9\\\"}\"}");
        player.send("pod", "{\"op_type\":7}");
        assertEquals("close p1 1", next(mEvents));
        // Frames 1 and 2 carry UTF-8 JSON metadata with check_id c9 and frame_index 1 and 2. Frame
        // 3 is past the requested count of 2 and carries no metadata.
        for (int i = 1; i <= 3; i++) {
            mEngine.onProgress(bufferFrame(64, 64), 1, i);
            ByteBuffer ack = ((VideoFrame) next(player.videoFrames)[0]).metadata;
            if (i <= 2) {
                JSONObject payload = new JSONObject(StandardCharsets.UTF_8.decode(ack).toString());
                assertEquals("c9", payload.getString("check_id"));
                assertEquals(i, payload.getInt("frame_index"));
            } else {
                assertNull(ack);
            }
        }
    }

    @Test
    public void videoFramesReachThePlayerWithRepeatsFirstFrameAndStats() throws Exception {
        started(1);
        Player player = player("p1");
        // A buffer frame reaches the player as a BUFFER VideoFrame with sharedTexture false.
        mEngine.onProgress(bufferFrame(64, 32), 1, 1);
        Object[] pushed = next(player.videoFrames);
        assertEquals(VideoFrame.Type.BUFFER, ((VideoFrame) pushed[0]).type);
        assertEquals(false, pushed[1]);
        // Advancing the main looper 150 ms without a new frame makes the engine push another
        // buffer frame and then report the first frame with checkScreen true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(VideoFrame.Type.BUFFER, ((VideoFrame) next(player.videoFrames)[0]).type);
        assertEquals("firstFrame true", next(mEvents));

        FrameInfo texture = new FrameInfo();
        texture.format = 11;
        texture.textureId = 5;
        // Format 11 is FrameInfo.FORMAT_TEXTURE. Repeated buffer frames may still be queued ahead
        // of the texture frame, so the loop skips them.
        mEngine.onProgress(texture, 1, 2);
        Object[] sent;
        do {
            sent = next(player.videoFrames);
        } while (((VideoFrame) sent[0]).type != VideoFrame.Type.TEXTURE);
        assertEquals(5, ((VideoFrame) sent[0]).textureId);
        // Texture frames are pushed with sharedTexture true, unlike buffer frames.
        assertEquals(true, sent[1]);

        // With the 100 ms stats interval a StreamStats arrives. Its target rate is 30 fps and its
        // target bitrate is width * height * 30 / 10000, so a 320x470 frame gives 451.
        StreamStats stats = next(mStats);
        assertEquals(30, stats.b_4.targetFrameRate);
        assertEquals(mEngine.frameWidth * mEngine.frameHeight * 30 / 10000, stats.b_4.targetKBitrate);
    }

    @Test
    public void audioReachesThePlayer() throws Exception {
        // Audio parameters are set before start. The bytes passed to audioUpdate reach the player
        // as the very same array.
        newEngine(1).setAudioParams(2, 48000, 16);
        mEngine.startGameStreaming("pod", "game", "call", "app", "token", "room");
        Player player = player("p1");
        byte[] pcm = {1, 2, 3, 4};
        mEngine.audioUpdate(ByteBuffer.wrap(pcm), 1);
        assertSame(pcm, next(player.audioFrames).data);
    }

    @Test
    public void vibrationMessagesAndExit() throws Exception {
        started(1);
        Player player = player("p1");
        // A one-entry Vibration sent with mode 0 becomes a type 1 message whose timing is the
        // single value 100.
        mEngine.startVibrate(new Vibration().add(100, 200), 0);
        JSONObject oneShot = next(player.messages);
        assertEquals(1, oneShot.getInt("type"));
        assertEquals(100, oneShot.getJSONObject("data").getLong("timing"));
        // With mode 2 and two entries, timings and amplitudes are sent as parallel arrays,
        // [100,50] and [200,0], matching the order of add(timing, amplitude).
        mEngine.startVibrate(new Vibration().add(100, 200).add(50, 0), 2);
        JSONObject wave = next(player.messages).getJSONObject("data");
        assertEquals("[100,50]", wave.getJSONArray("timing").toString());
        assertEquals("[200,0]", wave.getJSONArray("amplitude").toString());
        // stopVibrate sends command 7, and a plain user message arrives at the player as text
        // rather than JSON.
        mEngine.stopVibrate();
        assertEquals(7, next(player.messages).getInt("command"));
        mEngine.sendUserMessage("p1", "hello");
        assertEquals("text hello", next(player.events));
        // gameExit makes the pod leave the room. destroyEngine then clears rtcEngine, and mEngine
        // is nulled so tearDown does not destroy it again.
        mEngine.gameExit(3);
        assertEquals("left pod", next(player.events));
        mEngine.destroyEngine();
        assertNull(mEngine.rtcEngine);
        mEngine = null;
    }

    @Test
    public void downloadsWithAuthProgressAndErrors() throws Exception {
        newEngine(1);
        List<UserDataResult> reports = new ArrayList<>();
        // Every progress report is collected; the last one describes the finished transfer.
        mEngine.setUserDataResultHandler(reports::add, 1);
        byte[] content = new byte[64 * 1024];
        new SecureRandom().nextBytes(content);
        File target = File.createTempFile("download", ".bin");
        try (MockWebServer server = new MockWebServer()) {
            // Four responses are queued and taken in call order: a full 64 KiB body, a 404, the
            // same body throttled to 16 KiB per 10 ms (four chunks), and a disconnect partway
            // through the body.
            server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
            server.enqueue(new MockResponse().setResponseCode(404));
            server.enqueue(new MockResponse().setBody(new Buffer().write(content)).throttleBody(16 * 1024, 10, TimeUnit.MILLISECONDS));
            server.enqueue(new MockResponse().setBody(new Buffer().write(content)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
            String url = server.url("/archive/save.bin").toString();

            // A complete response returns 0 and writes exactly the served bytes to the target
            // file.
            assertEquals(0, mEngine.dataDownload(url, target.getPath(), 2000, 10000));
            assertArrayEquals(content, Files.readAllBytes(target.toPath()));
            RecordedRequest request = server.takeRequest();
            // The request carries an Agw-Auth header equal to RequestSigner.signRequest over the
            // URL's query string.
            assertEquals(RequestSigner.signRequest(request.getRequestUrl().query()), request.getHeader("Agw-Auth"));
            UserDataResult last = reports.get(reports.size() - 1);
            // The final report covers the whole 65536 bytes with op type user_data_download.
            assertEquals(content.length, last.size);
            assertEquals("user_data_download", last.opType);

            // A 404 response returns -2.
            assertEquals(-2, mEngine.dataDownload(url, target.getPath(), 2000, 10000));
            int[] result = {1};
            // The throttled download runs on its own thread with zero limits. Meanwhile the test
            // idles the main looper in 10 ms steps until the thread ends, so any work the download
            // posts to the main thread can run.
            Thread download = new Thread(() -> result[0] = mEngine.dataDownload(url, target.getPath(), 0, 0));
            download.start();
            while (download.isAlive()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(2);
            }
            assertEquals(0, result[0]);
            assertArrayEquals(content, Files.readAllBytes(target.toPath()));
            // A connection cut partway through the body also returns -2, and an empty URL returns
            // -1.
            assertEquals(-2, mEngine.dataDownload(url, target.getPath(), 2000, 10000));
            assertEquals(-1, mEngine.dataDownload("", target.getPath(), 0, 0));
        }
    }

    @Test
    public void downloadStopEndsARunningDownload() throws Exception {
        newEngine(1);
        File target = File.createTempFile("download", ".bin");
        try (MockWebServer server = new MockWebServer()) {
            // A 1 MiB body throttled to 4 KiB per 20 ms is 256 chunks, about 5.1 s, so the
            // download is still running when stop is called.
            server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[1 << 20])).throttleBody(4096, 20, TimeUnit.MILLISECONDS));
            String url = server.url("/big.bin").toString();
            int[] result = {1};
            Thread download = new Thread(() -> result[0] = mEngine.dataDownload(url, target.getPath(), 2000, 60000));
            download.start();
            // takeRequest blocks until the request has reached the server. After a further 200 ms,
            // dataDownloadStop ends the transfer, and the download returns -4.
            server.takeRequest();
            Thread.sleep(200);
            mEngine.dataDownloadStop(100);
            download.join(5000);
            assertEquals(-4, result[0]);
        }
    }

    @Test
    public void uploadsSignedMultipartAndRefusesMissingFile() throws Exception {
        newEngine(1);
        List<UserDataResult> reports = new ArrayList<>();
        mEngine.setUserDataResultHandler(reports::add, 1);
        File source = File.createTempFile("upload", ".txt");
        Files.write(source.toPath(), "saved game".getBytes(StandardCharsets.UTF_8));
        try (MockWebServer server = new MockWebServer()) {
            // Responses are taken in call order: "ok" for the first upload, then a disconnect
            // during the request body.
            server.enqueue(new MockResponse().setBody("ok"));
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_DURING_REQUEST_BODY));
            String url = server.url("/upload").toString();
            // A successful upload returns 0 and sends multipart/form-data containing the file
            // text. Its Agw-Auth header is signRequest over the whole request body.
            assertEquals(0, mEngine.dataUpload(url, source.getPath()));
            RecordedRequest request = server.takeRequest();
            String body = request.getBody().readUtf8();
            assertTrue(body.contains("saved game"));
            assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
            assertEquals(RequestSigner.signRequest(body), request.getHeader("Agw-Auth"));
            // The last report's dataSize is 10, the byte length of "saved game".
            assertEquals(10, reports.get(reports.size() - 1).dataSize);
            // A missing source file returns -2, and so does an upload cut off while sending its
            // body.
            assertEquals(-2, mEngine.dataUpload(url, source.getPath() + ".missing"));
            assertEquals(-2, mEngine.dataUpload(url, source.getPath()));
        }
    }

    @Test
    public void settingsResolutionMuteAndPorts() throws Exception {
        newEngine(1);
        // setFrameResolution refuses 200x720 and a rotation of 45, and accepts 1280x720 at 90.
        assertFalse(mEngine.setFrameResolution(200, 720, 0));
        assertFalse(mEngine.setFrameResolution(1280, 720, 45));
        assertTrue(mEngine.setFrameResolution(1280, 720, 90));
        // Port ranges and the P2S address set before start end up in the RTC engine's parameters
        // as "low-high" strings plus the IP.
        mEngine.setIceConnectPort(40000, 40010);
        mEngine.setP2SConnect("127.0.0.1", 50000, 50010);
        mEngine.muteLocalStream(true);
        mEngine.startGameStreaming("pod", "game", "call", "app", "token", "room");
        JSONObject parameters = mEngine.rtcEngine.engine.getParameters();
        assertEquals("40000-40010", parameters.getString("ice_port_range"));
        assertEquals("50000-50010", parameters.getString("p2s_port_range"));
        assertEquals("127.0.0.1", parameters.getString("p2s_ip"));

        Player player = player("p1");
        // With muteLocalStream(true) set before start, neither the pushed frame nor the audio
        // reaches the player; the video check waits 300 ms.
        mEngine.onProgress(bufferFrame(64, 64), 1, 1);
        mEngine.audioUpdate(ByteBuffer.wrap(new byte[4]), 1);
        assertNull(player.videoFrames.poll(300, TimeUnit.MILLISECONDS));
        assertNull(player.audioFrames.poll(0, TimeUnit.MILLISECONDS));
    }

    /**
     * Each callback records a string the tests compare against. For example, onPlayerClose for p1
     * with reason 1 becomes "close p1 1".
     */
    @Override
    public void onPlayerJoin(String uid) {
        mEvents.add("joined " + uid);
    }

    @Override
    public void onPlayerClose(String uid, int reason) {
        mEvents.add("close " + uid + " " + reason);
    }

    @Override
    public void onPlayerControl(String uid, String msg) {
        mEvents.add("control " + uid + " " + msg);
    }

    @Override
    public void reportStatus(int stateCode) {
    }

    @Override
    public void onFirstFrameSended(boolean checkScreen) {
        mEvents.add("firstFrame " + checkScreen);
    }

    @Override
    public void onStreamStats(StreamStats stats) {
        mStats.add(stats);
    }
}
