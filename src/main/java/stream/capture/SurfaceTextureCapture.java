/*
 * Mirrors the screen into a GPU texture and hands each frame to a listener as a texture reference
 * rather than as pixels. A virtual display from DisplayBinder is projected onto a Surface backed
 * by a SurfaceTexture, whose texture lives in a GL context owned by a dedicated handler thread.
 * Each new image becomes a FrameInfo carrying the texture id, transform matrix and EGL context,
 * and a 50 ms repeat covers times when the screen is idle. Frames are delivered only between start
 * and stop. Rotation changes rebuild the display on the same thread, and release tears the pieces
 * down in order.
 */
package stream.capture;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import app.display.mirror.DisplayInfo;
import app.display.mirror.ScreenMirror;
import app.report.EventLogger;
import app.rtc.engine.ProgressListener;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SurfaceTextureCapture implements InnerCapture {
    /**
     * Idle repeat period: with no new image, the current texture is sent again every 50 ms, about
     * 20 frames per second.
     */
    private static long frameIntervalMs = 50;
    private final HandlerThread captureThread;
    private CaptureHandler handler;
    private long lastFrameTime = System.currentTimeMillis();
    private int width, height;
    private ProgressListener sink;
    private Surface surface;

    private IBinder display;
    private ScreenMirror screenMirror;

    private Runnable rotationUpdater;

    private int rotation = 0;

    private int textureId;
    private SurfaceTexture surfaceTexture;

    private GlContext glContext;
    private Context context;

    /**
     * Written by start and stop and read on the capture thread by pushFrame, hence volatile.
     */
    private volatile boolean running = false;

    /**
     * One array is reused for every frame, so each FrameInfo references the same matrix, which the
     * next push overwrites.
     */
    private float[] transformMatrix = new float[16];

    private Thread worker = null;
    private FramePool.FrameTracer tracer;
    /**
     * Lets several rotation events that arrive before the capture thread runs collapse into a
     * single display rebuild.
     */
    private final AtomicBoolean rotationPending = new AtomicBoolean();

    /**
     * Consumers need this context to read textureId, because the texture was created in it.
     */
    @Override
    public EGLContext getEglContext() {
        return glContext.getEglContext();
    }

    /**
     * Runs on the capture thread, since init registers it with that handler, so GL calls here use
     * the context made current on that thread.
     */
    protected SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            lastFrameTime = System.currentTimeMillis();
            try {
                // Latches the newest image into textureId; a failure is ignored and the previous
                // contents are pushed again.
                surfaceTexture.updateTexImage();
            } catch (Exception e) {
            }
            pushFrame(0);

            // Restarting the ticker after each real frame keeps only one ticker pending and holds
            // off repeats until 50 ms pass without a new image.
            handler.removeCallbacks(frameTicker);
            //不一定有回调了
            handler.postDelayed(frameTicker, frameIntervalMs);
        }
    };

    /**
     * Keeps the stream alive when the screen stops changing: it sends the current texture again
     * and reschedules itself until release removes it.
     */
    private Runnable frameTicker = new Runnable() {
        @Override
        public void run() {
            pushFrame(0);
            handler.postDelayed(this, frameIntervalMs);
        }
    };

    /**
     * Builds a new FrameInfo on each call and passes timeOut to the sink as its second argument;
     * both callers pass 0. Nothing is sent before start, after stop, or without a sink.
     */
    private void pushFrame(long timeOut) {
        if (sink != null && running) {
            FrameInfo frame = new FrameInfo();
            frame.width = width;
            frame.stride = frame.width;
            frame.height = height;
            frame.format = FrameInfo.FORMAT_TEXTURE;
            frame.rotation = rotationToDegrees(rotation);
            frame.eglContext = getEglContext();
            long currentTime = System.currentTimeMillis();
            // toNanos(1) is 1,000,000, so a wall-clock time of 1,500 ms becomes 1,500,000,000 ns.
            frame.timestampNs = TimeUnit.MILLISECONDS.toNanos(1) * currentTime;
            surfaceTexture.getTransformMatrix(transformMatrix);
            frame.transformMatrix = transformMatrix;
            frame.textureId = textureId;
            sink.onProgress(frame, timeOut, 0);
        }
    }

    /**
     * Maps a Surface rotation constant to the degrees sent with each frame; 90 and 270 swap, so
     * ROTATION_90 yields 270, and an unknown value yields 0.
     */
    private int rotationToDegrees(int rotation) {
        int rotationDegrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                rotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                rotationDegrees = 270;
                break;
            case Surface.ROTATION_180:
                rotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                rotationDegrees = 90;
                break;
        }
        return rotationDegrees;
    }

    private class CaptureHandler extends Handler {
        public CaptureHandler(Looper loop) {
            super(loop);
        }
    }


    /**
     * Starts the capture thread and its handler before initGlContext, so the GL setup task has a
     * looper to run on.
     */
    public SurfaceTextureCapture() {
        captureThread = new HandlerThread("TextureCaptureThread", Process.THREAD_PRIORITY_VIDEO);
        if (handler == null) {
            captureThread.start();
            handler = new CaptureHandler(captureThread.getLooper());
        }

        rotationUpdater = new Runnable() {
            @Override
            public void run() {
                // getAndSet clears the flag, so a rebuild already done for a burst of events is
                // not repeated by the later posts.
                if (rotationPending.getAndSet(false)) {
                    // The old display is destroyed, and a new one is configured onto the same
                    // surface using the rotation and rectangles read now from the screen mirror.
                    DisplayBinder.destroyDisplay(display);
                    display = openDisplay();
                    DisplayInfo displayInfo = screenMirror.getDisplayInfo();
                    Rect displayLayerStack = displayInfo.getContentRect();
                    Rect videoRect = displayInfo.getVideoSize().toRect();
                    int rotation = displayInfo.getRotation();
                    int deviceRotation = screenMirror.getDeviceRotation();
                    configureDisplay(display, surface, rotation,
                            displayLayerStack, videoRect, deviceRotation);
                    SurfaceTextureCapture.this.rotation = rotation;
                    Log.i("ByteStreamingSDK", "mRotation " + SurfaceTextureCapture.this.rotation);
                }
            }
        };
        initGlContext();
        Log.i("ByteStreamingSDK", "SurfaceTextureCapture textureid " + textureId);
    }

    /**
     * Creates the GL context, makes it current and allocates the texture on the capture thread,
     * where the frame callback and the release cleanup also run.
     */
    private void initGlContext() {
        new HandlerTask(new Runnable() {
            @Override
            public void run() {
                glContext = new GlContext(2);
                glContext.makeCurrent();
                textureId = glContext.createTexture();
            }
        }).runOn(handler, 0);
    }

    private static IBinder openDisplay() {
        return DisplayBinder.createDisplay("CloudGameJavaImageReader", true);
    }

    /**
     * The SurfaceTexture is built on textureId from the GL task. The display size sets both the
     * producer buffer size and the width and height of every FrameInfo.
     */
    @Override
    public boolean init(Context context, ProgressListener sink, ScreenMirror screenMirror) {
        this.context = context;
        this.sink = sink;
        this.screenMirror = screenMirror;
        DisplayInfo displayInfo = this.screenMirror.getDisplayInfo();

        Rect displayLayerStack = displayInfo.getContentRect();

        Rect displaySize = displayInfo.getDisplaySize().toRect();

        Rect videoRect = displayInfo.getVideoSize().toRect();

        int rotation = displayInfo.getRotation();

        int deviceRotation = this.screenMirror.getDeviceRotation();
        width = displaySize.width();
        height = displaySize.height();

        this.rotation = rotation;
        try {
            display = openDefaultDisplay();
            surfaceTexture = new SurfaceTexture(textureId);

            surfaceTexture.setOnFrameAvailableListener(frameListener, handler);
            // Makes the images the display writes match the width and height reported in each
            // pushed frame.
            surfaceTexture.setDefaultBufferSize(width, height);

            surface = new Surface(surfaceTexture);

            // A null display or an exception makes init return false.
            if (display == null || surface == null) {
                Log.i("ByteStreamingSDK", "input surface " + surface + " display " + display);
                EventLogger.logError("error", "error input surface " + surface + " display " + display);
                return false;
            }

            Log.i("ByteStreamingSDK", "input surface " + surface +
                    " mDisplay:" + display + " rotation:" + this.rotation + " width:" + width + " height:" + height);
            // Images reach the surface, and so frame callbacks begin, only once the display is
            // given the surface here.
            configureDisplay(display, surface, rotation,
                    displayLayerStack, videoRect, deviceRotation);
            tracer = new FramePool.FrameTracer("RTC");
        } catch (Exception e) {
            // stop only clears running; objects created before the failure are left for release.
            stop();
            Log.i("ByteStreamingSDK", "Exception: " + e.toString());
            e.printStackTrace();
            EventLogger.logError("error", "Exception: SurfaceTextureCapture init");
            return false;
        }
        return true;
    }

    @Override
    public void start() {
        // Frames are delivered from the next callback or tick onward.
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public void onRotationChanged(int rotationDegrees, int rotation, int orientation) {
        Log.i("ByteStreamingSDK", "onRotationChanged " + orientation);
        // The flag is set before posting so the queued updater sees it.
        rotationPending.set(true);
        handler.post(rotationUpdater);
    }

    /**
     * Pushes stop first and the ticker is cancelled. The display is then destroyed before its
     * surface is released, and the GL texture and context are freed on the capture thread that
     * owns them.
     */
    @Override
    public void release() {
        Log.i("ByteStreamingSDK", "SurfaceTextureCapture destory display:" + display + " surface:" + surface);
        stop();
        handler.removeCallbacks(frameTicker);
        if (display != null) {
            closeDisplay(display);
        }
        if (surface != null) {
            surface.release();
        }
        if (worker != null) {
            worker.interrupt();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // A texture id of 0 means none was created, so there is nothing to delete.
        if (textureId > 0){
            new HandlerTask(new Runnable() {
                @Override
                public void run() {
                    Log.i("ByteStreamingSDK", "release opengl " + textureId);
                    glContext.deleteTexture(textureId);
                    glContext.release();
                }
            }).runOn(handler, 0);
        }

        if (captureThread != null) {
            // quitSafely lets messages that are already due, such as the cleanup task above when
            // it was queued, run before the looper stops.
            captureThread.quitSafely();
        }
    }

    private static void closeDisplay(IBinder display) {
        DisplayBinder.destroyDisplay(display);
    }

    private static IBinder openDefaultDisplay() {
        return openDisplay();
    }

    /**
     * Applies the surface, the projection and layer stack 0 in one DisplayBinder transaction;
     * finally closes it even if one of the calls throws.
     */
    private static void configureDisplay(IBinder display, Surface surface,
                                         int sourceRotation, Rect layerStack, Rect videoRect, int screenOrientation) {
        DisplayBinder.openTransaction();
        try {
            DisplayBinder.setDisplaySurface(display, surface);
            DisplayBinder.setDisplayProjection(display, sourceRotation, layerStack, videoRect);
            DisplayBinder.setDisplayLayerStack(display, 0);
        } finally {
            DisplayBinder.closeTransaction();
        }
    }
}
