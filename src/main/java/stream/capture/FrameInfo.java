/*
 * Carries one captured frame, either a GPU texture or a CPU pixel buffer, and turns it into a
 * VideoFrame for the RTC engine. A format equal to FORMAT_TEXTURE selects the texture fields, and
 * any other format selects the buffer fields.
 */
package stream.capture;

import android.opengl.EGLContext;

import com.ss.bytertc.engine.video.VideoFrame;

import java.nio.ByteBuffer;

public class FrameInfo {
    public static final int FORMAT_TEXTURE = 11;

    public int width;
    public int height;
    public int stride;
    public int format;
    public int rotation;
    public long timestampNs;
    public ByteBuffer buffer;
    public int textureId;
    public EGLContext eglContext;
    public float[] transformMatrix;
    public ByteBuffer ackPayload;

    /**
     * ackPayload is passed on in both branches, so either kind of frame can carry acknowledgement
     * metadata.
     */
    public VideoFrame toVideoFrame() {
        if (this.format == FORMAT_TEXTURE) {
            return VideoFrame.texture(this.textureId, this.eglContext, this.transformMatrix, this.width, this.height,
                    this.rotation, this.timestampNs, this.ackPayload);
        }
        return VideoFrame.buffer(this.buffer, this.format, this.width, this.height, this.stride, this.rotation,
                this.timestampNs, this.ackPayload);
    }
}
