package stream.capture;

import static app.rtc.engine.Player.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import app.display.mirror.DisplayInfo;
import app.display.mirror.ScreenMirror;
import app.rtc.engine.Player;
import app.rtc.engine.ProgressListener;
import app.rtc.engine.StreamingEngineImpl;

import com.ss.bytertc.engine.video.VideoFrame;
import com.volcengine.cloudgame.cgengine.PodInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest implements ProgressListener {
    /**
     * Filled from whatever thread calls onProgress and read by the test thread, so it must be a
     * blocking, thread-safe queue.
     */
    private final BlockingQueue<FrameInfo> mFrames = new LinkedBlockingQueue<>();

    @Override
    public void onProgress(FrameInfo frameInfo, long writedTime, long writedIndex) {
        // Copies the fields the tests read, so a later change to the passed object cannot alter a
        // frame already queued.
        FrameInfo copy = new FrameInfo();
        copy.width = frameInfo.width;
        copy.height = frameInfo.height;
        copy.stride = frameInfo.stride;
        copy.format = frameInfo.format;
        copy.rotation = frameInfo.rotation;
        copy.eglContext = frameInfo.eglContext;
        mFrames.add(copy);
    }

    /**
     * Idling the main looper lets the listeners for the display change run before the test goes
     * on.
     */
    private static void rotateDisplay() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void surfaceTextureCaptureHandsTexturesAndRebuildsOnRotation() throws Exception {
        SurfaceTextureCapture capture = new SurfaceTextureCapture();
        capture.init(RuntimeEnvironment.getApplication(), this, new ScreenMirror());
        capture.start();
        SurfaceTexture texture = new SurfaceTexture(0);
        capture.frameListener.onFrameAvailable(texture);
        FrameInfo frame = next(mFrames);
        assertEquals(FrameInfo.FORMAT_TEXTURE, frame.format);
        // 320 by 470 is Robolectric's default display size, seen here at rotation 0.
        assertEquals(320, frame.width);
        assertEquals(470, frame.height);
        assertEquals(0, frame.rotation);
        assertNotNull(frame.eglContext);

        rotateDisplay();
        capture.onRotationChanged(0, 0, Surface.ROTATION_90);
        // The new rotation may show only after some frames, so frames are fed every 10 ms, and the
        // test fails after 100 tries, about one second.
        for (int rotation = 0, tries = 0; rotation != 270; tries++) {
            assertTrue(tries < 100);
            Thread.sleep(10);
            capture.frameListener.onFrameAvailable(texture);
            rotation = next(mFrames).rotation;
        }
        capture.stop();
        capture.release();
    }

    @Test
    public void yuvCaptureConvertsAtTheDisplaySizeFoundAtInit() throws Exception {
        YuvTextureCapture capture = new YuvTextureCapture();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(322);
        assertTrue(capture.init(RuntimeEnvironment.getApplication(), this, new ScreenMirror()));
        capture.start();
        capture.frameListener.onFrameAvailable(new SurfaceTexture(0));
        FrameInfo frame = next(mFrames);
        assertEquals(322, frame.width);
        // The stride of 328 is larger than the width of 322 set before init, so each row carries
        // padding beyond its pixels.
        assertEquals(328, frame.stride);
        capture.stop();
    }

    @Test
    public void yuvCaptureInitThatThrowsFailsAndIsRetried() throws Exception {
        YuvTextureCapture capture = new YuvTextureCapture();
        ScreenMirror lost = new ScreenMirror() {
            @Override
            public DisplayInfo getDisplayInfo() {
                throw new IllegalStateException("display removed");
            }
        };
        // A display lookup that throws makes init return false rather than throw, and the same
        // object then accepts a second init.
        assertFalse(capture.init(RuntimeEnvironment.getApplication(), this, lost));
        assertTrue(capture.init(RuntimeEnvironment.getApplication(), this, new ScreenMirror()));
        capture.start();
        capture.frameListener.onFrameAvailable(new SurfaceTexture(0));
        assertEquals(320, next(mFrames).width);
        capture.stop();
    }

    @Test
    public void yuvCaptureFramesFollowTheDisplayRotationThroughTheEngine() throws Exception {
        StreamingEngineImpl engine = new StreamingEngineImpl(RuntimeEnvironment.getApplication(), new PodInfo("pod-2", "other"), null, 0);
        engine.startGameStreaming("pod", "game", "call", "app", "token", "capture-room");
        YuvTextureCapture capture = (YuvTextureCapture) engine.innerCapture;
        Player player = new Player("app", "capture-room", "player");
        try {
            SurfaceTexture texture = new SurfaceTexture(0);
            capture.frameListener.onFrameAvailable(texture);
            // BUFFER shows that the YUV path pushed converted memory, not a texture.
            VideoFrame frame = (VideoFrame) next(player.videoFrames)[0];
            assertEquals(VideoFrame.Type.BUFFER, frame.type);
            assertEquals(320, frame.width);
            assertEquals(470, frame.height);
            assertEquals(0, frame.rotation);

            rotateDisplay();
            for (int tries = 0; frame.rotation != 270; tries++) {
                assertTrue(tries < 100);
                Thread.sleep(10);
                capture.frameListener.onFrameAvailable(texture);
                frame = (VideoFrame) next(player.videoFrames)[0];
            }
        } finally {
            // This runs even when an assert fails. RTCEngine.destroy leaves the room, whose
            // registry is static, so later tests do not meet this player there.
            engine.destroyEngine();
            player.engine.destroy();
        }
    }
}
