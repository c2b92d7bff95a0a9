// Part of the RTC SDK stand-in (the real SDK is not served here): a video frame pushed from
// outside, either a YUV buffer or an OES texture in a shared EGL context.
package com.ss.bytertc.engine.video;

import android.opengl.EGLContext;

import java.nio.ByteBuffer;

public final class VideoFrame {
    public enum Type { BUFFER, TEXTURE }

    public final Type type;
    public final ByteBuffer buffer;
    public final int format;
    public final int textureId;
    public final EGLContext eglContext;
    public final float[] transformMatrix;
    public final int width;
    public final int height;
    public final int stride;
    public final int rotation;
    public final long timestampNs;
    public final ByteBuffer metadata;

    private VideoFrame(Type type, ByteBuffer buffer, int format, int textureId, EGLContext eglContext, float[] transformMatrix,
                       int width, int height, int stride, int rotation, long timestampNs, ByteBuffer metadata) {
        this.type = type;
        this.buffer = buffer;
        this.format = format;
        this.textureId = textureId;
        this.eglContext = eglContext;
        this.transformMatrix = transformMatrix;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
        this.metadata = metadata;
    }

    public static VideoFrame buffer(ByteBuffer buffer, int format, int width, int height, int stride, int rotation,
                                    long timestampNs, ByteBuffer metadata) {
        return new VideoFrame(Type.BUFFER, buffer, format, 0, null, null, width, height, stride, rotation, timestampNs, metadata);
    }

    public static VideoFrame texture(int textureId, EGLContext eglContext, float[] transformMatrix, int width, int height,
                                     int rotation, long timestampNs, ByteBuffer metadata) {
        return new VideoFrame(Type.TEXTURE, null, 11, textureId, eglContext, transformMatrix, width, height, width, rotation,
                timestampNs, metadata);
    }
}
