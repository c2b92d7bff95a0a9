/*
 * Keeps a FIFO of reusable PooledFrame holders, with a fixed capacity. Callers take holders with
 * obtain and hand them back with recycle, and both methods synchronize on the pool so several
 * threads can share it. PooledFrame is a plain mutable holder for frame geometry, the pixel buffer
 * and timing values. FrameTracer counts frames and drops with atomics. The first counting call
 * that sees a full second has passed logs the rate and resets the counters.
 */
package stream.capture;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A bounded pool of reusable frame buffers, shared between the render and push threads.
 */
public class FramePool {
    private final int capacity;
    private final ArrayDeque<PooledFrame> frames = new ArrayDeque<>();

    public FramePool(int capacity) {
        this.capacity = capacity;
    }

    /** Returns a recycled frame, or null when none is free. */
    public synchronized PooledFrame obtain() {
        // Nothing here allocates, so the pool only ever holds frames that recycle put in. A new
        // pool keeps returning null until the first recycle.
        return frames.pollFirst();
    }

    public synchronized void recycle(PooledFrame frame) {
        // A null frame is ignored, and a frame arriving when the pool is full is dropped rather
        // than stored, so at most capacity frames are held. A capacity of zero or less keeps
        // nothing.
        if (frame != null && frames.size() < capacity) {
            frames.addLast(frame);
        }
    }

    public static class PooledFrame {
        public int stride;
        public int width;
        public int height;
        public int format;
        public int rotation;
        public ByteBuffer buffer;
        public long updateTimeMs;
        public long timestampMs;
        public long convertTimeMs;
    }

    /**
     * Counts frames and drops and logs the frame rate about once per second.
     */
    public static class FrameTracer {
        private static final String TAG = "ByteStreamingSDK";
        private static final long REPORT_INTERVAL_MS = 1000;

        private final String name;
        private final AtomicInteger frames = new AtomicInteger();
        private final AtomicInteger drops = new AtomicInteger();
        private final AtomicLong windowStartMs = new AtomicLong(System.currentTimeMillis());
        private volatile String stage = "";

        public FrameTracer(String name) {
            this.name = name;
        }

        public void trace(String stage) {
            this.stage = stage;
            countFrame();
        }

        public void countFrame() {
            frames.incrementAndGet();
            maybeReport();
        }

        public void countDrop() {
            drops.incrementAndGet();
            maybeReport();
        }

        private void maybeReport() {
            long now = System.currentTimeMillis();
            long start = windowStartMs.get();
            long elapsed = now - start;
            // compareAndSet lets exactly one of several racing callers start the new window and
            // report; the others return. Example: after 1250 ms with 30 frames, fps logs as 30 *
            // 1000 / 1250 = 24.0.
            if (elapsed < REPORT_INTERVAL_MS || !windowStartMs.compareAndSet(start, now)) {
                return;
            }
            int frameCount = frames.getAndSet(0);
            int dropCount = drops.getAndSet(0);
            float fps = frameCount * 1000f / elapsed;
            String label = stage.isEmpty() ? name : name + "/" + stage;
            Log.i(TAG, String.format(Locale.US, "%s fps %.1f frames %d drops %d in %d ms",
                    label, fps, frameCount, dropCount, elapsed));
        }
    }
}
