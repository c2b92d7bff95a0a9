/*
 * Mirrors the screen through a virtual display into a SurfaceTexture, converts each image on the
 * GPU to a YUV byte buffer, and hands those buffers to a listener. A render handler thread owns
 * the GL context and receives frame callbacks. It converts each image into a buffer drawn from a
 * pool and puts the finished frame into a six-slot queue. A separate push thread takes frames from
 * that queue and calls the sink, keeping the last delivered buffer out of the pool until the next
 * one is sent. Output size can change through updateResolution, optionally cropped to the
 * configured aspect ratio, and rotation changes rebuild the display on the render thread.
 */
package stream.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import stream.capture.FramePool.FrameTracer;
import stream.capture.FramePool.PooledFrame;
import app.display.mirror.AppConfig;
import app.display.mirror.DisplayInfo;
import app.display.mirror.ScreenMirror;
import app.rtc.engine.ProgressListener;

import com.volcengine.cloudgame.utils.TextureToYUV;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class YuvTextureCapture implements InnerCapture{
    private final HandlerThread renderThread;

    private Context context;
    /**
     * One object reused for every delivery by the push thread; its fields are overwritten before
     * each sink call.
     */
    private final FrameInfo frameInfo;
    /**
     * Used as the capacity of the frame queue and as the size given to the pool.
     */
    private final int queueCapacity = 6;
    private final LinkedBlockingDeque<FramePool.PooledFrame> frameQueue;
    private RenderHandler handler;

    private final FramePool framePool;
    private ProgressListener sink;
    private Surface surface;

    private IBinder display;
    private ScreenMirror screenMirror;

    private Runnable rotationUpdater;

    private int rotation = 0;

    /**
     * Output size of the converter and of every pooled frame; stride comes from the converter's
     * init and, with targetHeight, sets each buffer's size.
     */
    private int targetWidth, targetHeight, stride;
    private int textureId;
    private SurfaceTexture surfaceTexture;

    private int format;

    private GlContext glContext;

    private volatile boolean running = false;
    /**
     * Keeps the push thread looping; set just before init starts that thread.
     */
    private volatile boolean pushing = false;

    private Thread pushThread;

    /**
     * The frame most recently given to the sink. It is recycled only when the next frame is
     * delivered, so its buffer stays out of the pool until then.
     */
    private PooledFrame lastFrame;

    private FrameTracer yuvTracer;
    private FrameTracer rtcTracer;

    private TextureToYUV yuvConverter;

    private final AtomicBoolean rotationPending;

    //裁切模式 0：可缩放    1：裁切
    private int cropMode = 0;

    /**
     * Frames carry CPU byte buffers rather than textures, so no EGL context is offered to
     * consumers.
     */
    @Override
    public EGLContext getEglContext() {
        return null;
    }

    /**
     * Runs on the render thread, where init registers it. It converts and queues frames, while
     * delivery happens on the push thread.
     */
    protected SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {

            long start = System.currentTimeMillis();

            // Made current before updateTexImage, which needs the context that owns textureId.
            glContext.makeCurrent();

            try {
                // Latched even while stopped, so each new image is consumed before the early
                // return below.
                surfaceTexture.updateTexImage();
            } catch (RuntimeException e) {
                Log.e("ByteStreamingSDK", "Error calling updateTexImage "+ e.toString());
            }

            if (!running) {
                return;
            }
            // The pool can be empty; a frame created here is recycled into the pool later like any
            // pooled one.
            PooledFrame pooledFrame = framePool.obtain();
            if (pooledFrame == null) {
                pooledFrame = new PooledFrame();
            }

            pooledFrame.stride
                    = stride;
            pooledFrame.height
                    = targetHeight;
            pooledFrame.width = targetWidth;

            // A buffer holds (stride * height * 3) / 2 bytes; for stride 1280 and height 720 that
            // is 1,382,400. A pooled buffer is reused only when its capacity matches exactly, so a
            // size change reallocates it.
            if (pooledFrame.buffer == null
                    || pooledFrame.stride
                    * pooledFrame.height
                    * 3/2  != pooledFrame.buffer.capacity())
            {
                int size
                        = pooledFrame.stride  * pooledFrame.height * 3/2;
                pooledFrame.buffer = ByteBuffer.allocateDirect(size);
            }

            //图片格式
            if (format == 1) {
                pooledFrame.format = 2;
            }
            else {
                pooledFrame.format = 1;
            }
            //图片旋转角度
            pooledFrame.rotation = rotationToDegrees(rotation);


            long now = System.currentTimeMillis();
            // updateTimeMs covers the callback up to here: the context switch, updateTexImage and
            // buffer setup.
            pooledFrame.updateTimeMs = now - start;

            // start is reset here so that convertTimeMs measures mainly the texture-to-buffer
            // conversion.
            start = now;

            pooledFrame.timestampMs = System.currentTimeMillis();

            glContext.makeCurrent();
            yuvConverter.convert(textureId, pooledFrame.buffer);

            pooledFrame.convertTimeMs = System.currentTimeMillis() - start;

            // offer does not block. When six frames already wait, this frame is counted as dropped
            // and returned to the pool, so the render thread never waits on a slow sink.
            if (!frameQueue.offer(pooledFrame)) {
                yuvTracer.countDrop();
                framePool.recycle(pooledFrame);
            }
            else {
                yuvTracer.countFrame();
            }
        }
    };

    /**
     * Called in a loop by the push thread; take blocks until a frame is queued, and an interrupt
     * just returns so the loop checks pushing again.
     */
    private void pushNextFrame() {
        PooledFrame pooledFrame = null;
        try {
            pooledFrame = frameQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        rtcTracer.trace("texturetoyuv");

        if (sink != null) {
            // Fills the shared FrameInfo from the pooled frame; timestampMs times 1,000,000 gives
            // nanoseconds, so 2,000 ms becomes 2,000,000,000 ns. The update and convert times go
            // to the sink as its extra arguments.
            frameInfo.buffer = pooledFrame.buffer;
            frameInfo.stride = pooledFrame.stride;

            frameInfo.width = pooledFrame.width;
            frameInfo.height = pooledFrame.height;
            frameInfo.format = pooledFrame.format;
            frameInfo.rotation = pooledFrame.rotation;
            frameInfo.timestampNs = TimeUnit.MILLISECONDS.toNanos(1) * pooledFrame.timestampMs;
            sink.onProgress(frameInfo, pooledFrame.updateTimeMs, pooledFrame.convertTimeMs);
            // The previous frame is recycled only after the new one is handed over, so after the
            // first delivery one buffer is held back from the pool.
            if (lastFrame != null &&  lastFrame.buffer != null){
                framePool.recycle(lastFrame);
            }
            lastFrame = pooledFrame;
        } else {
            rtcTracer.countDrop();
            Log.e("ByteStreamingSDK", Thread.currentThread().getName() + "-mRecordStateListener is null");
        }
    }

    /**
     * Same mapping as in the texture capture: 90 and 270 swap, and an unknown constant yields 0.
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

    private class RenderHandler extends Handler {
        public RenderHandler(Looper loop) {
            super(loop);
        }
    }


    /**
     * Sizes the queue and pool, takes the target size from AppConfig and starts the render thread
     * before initOpenGl, so its task has a looper. The requested size equals the target here, so
     * the converter is built only because none exists yet.
     */
    public YuvTextureCapture() {
        running = false;
        pushing = false;
        surface = null;
        frameQueue = new LinkedBlockingDeque<>(queueCapacity);
        frameInfo  = new FrameInfo();
        framePool = new FramePool(queueCapacity);

        renderThread = new HandlerThread("RenderTextureCaptureThread", Process.THREAD_PRIORITY_VIDEO);
        ready = true;
        pushThread = null;
        lastFrame = null;
        stride = 0;
        targetWidth = AppConfig.getInstance().width;
        targetHeight = AppConfig.getInstance().height;
        rotation = 0;
        rotationPending = new AtomicBoolean();
        format = 1;
        initDeadline = System.currentTimeMillis() + 10000;
        initialized = false;

        cropMode = 0;

        rotationUpdater = new Runnable() {
            @Override
            public void run() {
                // getAndSet clears the pending flag, so several rotation events posted before this
                // runs cause only one rebuild.
                if (rotationPending.getAndSet(false)) {
                    // A new display replaces the old one and is projected onto the existing
                    // surface with fresh rotation and rectangles; the surface and converter sizes
                    // are not touched.
                    DisplayBinder.destroyDisplay(display);
                    display = openDisplay();
                    DisplayInfo displayInfo = screenMirror.getDisplayInfo();
                    Rect displayLayerStack = displayInfo.getContentRect();
                    Rect videoRect = displayInfo.getVideoSize().toRect();
                    int rotation = displayInfo.getRotation();
                    int deviceRotation = screenMirror.getDeviceRotation();
                    configureDisplay(display, surface, rotation,
                            displayLayerStack, videoRect, deviceRotation);
                    YuvTextureCapture.this.rotation = rotation;
                    Log.i("ByteStreamingSDK", "mRotation " + YuvTextureCapture.this.rotation);
                }
            }
        };

        if (handler == null) {
            renderThread.start();
            handler = new RenderHandler(renderThread.getLooper());
        }
        initOpenGl(targetWidth, targetHeight);
    }

    /**
     * The GL context and texture are created only on the first call; every call then resizes the
     * converter. Both steps run through handler on the render thread.
     */
    private void initOpenGl(int oversizeWidth, int oversizeHeight) {
        new HandlerTask(new Runnable() {
            @Override
            public void run() {
                Log.i("ByteStreamingSDK", "init opengl");
                if (glContext == null) {
                    glContext = new GlContext(3);
                    glContext.makeCurrent();
                    textureId = glContext.createTexture();
                }
                configureYuvConverter(oversizeWidth, oversizeHeight);
            }
        }).runOn(handler, 0);
    }


    /**
     * Runs on the render thread because it may release and build a GL converter. In mode 0 the
     * target simply becomes the requested size; in crop mode the request is first trimmed to the
     * AppConfig aspect ratio.
     */
    private void configureYuvConverter(int oversizeWidth, int oversizeHeight) {
        boolean needNew = false;
        if (cropMode == 0) {
            if (targetWidth != oversizeWidth || targetHeight != oversizeHeight) {
                targetWidth = oversizeWidth;
                targetHeight = oversizeHeight;
                needNew = true;
            }
        }
        else {
            //按设定的宽高比裁切
            int width = AppConfig.getInstance().width;
            int height = AppConfig.getInstance().height;
            // In crop mode the aspect ratio is compared by cross-multiplying. The larger side is
            // trimmed to match the ratio width:height. For example, with a 16:9 config,
            // 1000x1000 becomes 1000x562.
            if (oversizeWidth * height > width * oversizeHeight) {
                oversizeWidth = (width * oversizeHeight) / height;
            } else if (oversizeWidth * height < width * oversizeHeight) {
                oversizeHeight = (oversizeWidth * height) / width;
            }
            // Equal ratios leave the request untouched, and the integer division above rounds the
            // trimmed side down.
            if (targetWidth != oversizeWidth || targetHeight != oversizeHeight) {
                targetWidth = oversizeWidth;
                targetHeight = oversizeHeight;
                needNew = true;
            }
        }

        // The converter is rebuilt only when the target size changed or none exists, and the old
        // one is released first. The new stride sizes pooled buffers from the next frame on.
        if (yuvConverter == null || needNew) {
            if (yuvConverter != null) {
                yuvConverter.release();
                yuvConverter = null;
            }
            glContext.makeCurrent();
            yuvConverter = new TextureToYUV();
            stride = yuvConverter.init(glContext.getEglContext(), targetWidth, targetHeight, format);
            Log.i("ByteStreamingSDK", "SurfaceTextureCapture stride " + stride + " foramt " + format
                    + " oversizeWidth " + AppConfig.getInstance().width + " oversizeHeight " + AppConfig.getInstance().height +
                            " targetWidth " + targetWidth + " targetHeight " + targetHeight);
        }
    }

    private static IBinder openDisplay() {
        return DisplayBinder.createDisplay("CloudGameJavaImageReader", true);
    }

    /**
     * Posted to the render thread, so the converter is never swapped while a frame callback on
     * that same thread is converting.
     */
    public void updateResolution(final int width, final int height) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                Log.i("ByteStreamingSDK", "updateResolution width " + width + " height " + height + " cropMode " + cropMode);
                configureYuvConverter(width, height);
                long diff = System.currentTimeMillis() - currentTime;
                Log.i("ByteStreamingSDK", "updateResolution success ealeasp time " + diff);
            }
        });
    }

    private boolean ready;

    private long initDeadline;

    private boolean initialized;

    /**
     * Builds the display and surface, resizes the converter to the display size and starts the
     * push thread.
     */
    @Override
    public boolean init(Context context, ProgressListener sink, ScreenMirror screenMirror) {
        this.context = context;
        this.sink = sink;
        this.screenMirror = screenMirror;

        // A second call only updates context, sink and screen mirror, and does not build the
        // display again.
        if (initialized) {
            Log.d("ByteStreamingSDK", "had init");
            return true;
        }

        try {
            Log.d("ByteStreamingSDK", "init");
            DisplayInfo displayInfo = this.screenMirror.getDisplayInfo();

            Rect displayLayerStack = displayInfo.getContentRect();

            Rect displaySize = displayInfo.getDisplaySize().toRect();

            Rect videoRect = displayInfo.getVideoSize().toRect();

            int rotation = displayInfo.getRotation();

            int deviceRotation = this.screenMirror.getDeviceRotation();
            // Queues GL setup and a converter resize to the display's width and height on the
            // render thread.
            initOpenGl(displaySize.width(), displaySize.height());

            this.rotation = rotation;
            display = openDefaultDisplay();

            // Built on textureId from the GL task; the listener is bound to handler, so callbacks
            // run on the render thread.
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(frameListener, handler);
            // The buffer size set here and the converter both follow the display size, until
            // updateResolution is called.
            surfaceTexture.setDefaultBufferSize(targetWidth, targetHeight);

            surface = new Surface(surfaceTexture);

            configureDisplay(display, surface, rotation,
                    displayLayerStack, videoRect, deviceRotation);
            yuvTracer = new FrameTracer("opengltoyuv");

            rtcTracer = new FrameTracer("RTC");

            // Set before the thread starts so its loop does not exit at once.
            pushing = true;
            pushThread = new Thread(()->{
                // The push thread runs at video priority like the render thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_VIDEO);
                while (pushing) {
                    pushNextFrame();
                }
            });
            pushThread.setName("pushFrameThread");
            Log.d("ByteStreamingSDK", "mPushRTCThread start");
            pushThread.start();
        } catch (Exception e) {
            // stop only clears running; anything created before the failure is left in place.
            stop();
            Log.i("ByteStreamingSDK", "Exception: " + e.toString());
            e.printStackTrace();
            return false;
        }



        // Set only when the setup above succeeded, so a failed init is tried again.
        initialized = true;
        return true;
    }

    @Override
    public void start() {
        Log.i("ByteStreamingSDK","start");
        // From the next image on, frame callbacks convert and queue frames; before this they only
        // latch the texture.
        running = true;
    }

    @Override
    public void stop() {
        Log.i("ByteStreamingSDK","end");
        // Halts conversion only; the push thread still drains frames already queued.
        running = false;
    }

    @Override
    public void release() {
    }

    @Override
    public void onRotationChanged(int rotationDegrees, int rotation, int orientation) {
        Log.i("ByteStreamingSDK", "onRotationChanged " + orientation);
        // Set before posting so the queued updater sees it.
        rotationPending.set(true);
        handler.post(rotationUpdater);
    }

    private static void closeDisplay(IBinder display) {
        DisplayBinder.destroyDisplay(display);
    }

    private static IBinder openDefaultDisplay() {
        return openDisplay();
    }

    /**
     * Wraps the surface, projection and layer stack 0 in one transaction, which finally closes
     * even if a call throws.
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
