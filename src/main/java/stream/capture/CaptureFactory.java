/*
 * Picks a capture implementation: YuvTextureCapture when creating a version 3 GlContext succeeds,
 * otherwise SurfaceTextureCapture.
 */
package stream.capture;

import android.util.Log;

public final class CaptureFactory {
    private static final String TAG = "ByteStreamingSDK";

    private CaptureFactory() {
    }

    public static InnerCapture create() {
        if (supportsGles3()) {
            return new YuvTextureCapture();
        }
        return new SurfaceTextureCapture();
    }

    private static boolean supportsGles3() {
        try {
            // The probe context is released at once. Any throwable, errors included, counts as no
            // OpenGL ES 3 support.
            GlContext probe = new GlContext(3);
            probe.release();
            return true;
        } catch (Throwable t) {
            Log.i(TAG, "OpenGL ES 3 unavailable: " + t);
            return false;
        }
    }
}
