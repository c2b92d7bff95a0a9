/*
 * Lifecycle contract for a capture source that is given a ProgressListener sink: init, start, stop
 * and release. It also exposes its EGL context and receives rotation updates.
 */
package stream.capture;

import android.content.Context;
import android.opengl.EGLContext;

import app.display.mirror.ScreenMirror;
import app.rtc.engine.ProgressListener;

public interface InnerCapture {
    EGLContext getEglContext();

    boolean init(Context context, ProgressListener sink, ScreenMirror screenMirror);

    void start();

    void stop();

    void release();

    void onRotationChanged(int rotationDegrees, int rotation, int orientation);
}
