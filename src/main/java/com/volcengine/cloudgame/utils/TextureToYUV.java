/*
 * Owns a GL program, framebuffer and RGBA target texture, and uses them to turn an external OES
 * texture into packed YUV bytes. init must be called first: it frees any earlier objects, derives
 * the stride and target size, and builds the program. convert then draws one full-screen quad,
 * letting the fragment shader write four output bytes per pixel, and reads the target back into
 * the caller's buffer. release frees everything and can be called any number of times.
 */
package com.volcengine.cloudgame.utils;

import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Converts an external OES texture into YUV 4:2:0 bytes (BT.601, video range) on the GPU.
 *
 * The target is an RGBA texture where each output pixel carries four consecutive bytes, so a
 * plain glReadPixels yields the finished buffer: stride*height bytes of Y, then either I420
 * (U plane, V plane, rows of stride/2 bytes) or NV12 (interleaved UV, rows of stride bytes).
 * All methods must run on a thread where the capture's GL context is current.
 */
public class TextureToYUV {
    private static final String TAG = "ByteStreamingSDK";
    /**
     * Any other format value selects the NV12 layout.
     */
    private static final int FORMAT_I420 = 1;

    /**
     * Passes the clip-space corners straight through. The fragment shader works only from
     * gl_FragCoord, so no texture coordinates are passed along.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "void main() {\n"
                    + "    gl_Position = aPosition;\n"
                    + "}\n";

    // gl_FragCoord addresses the output pixel; glReadPixels returns framebuffer row 0 first, and
    // texture row 0 of a SurfaceTexture is the top of the picture, so no flip is needed.
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
                    + "precision highp float;\n"
                    + "#else\n"
                    + "precision mediump float;\n"
                    + "#endif\n"
                    + "uniform samplerExternalOES uTexture;\n"
                    + "uniform vec2 uSize;\n"
                    + "uniform float uStride;\n"
                    + "uniform float uPlanar;\n"
                    + "const vec3 kY = vec3(0.256788, 0.504129, 0.097906);\n"
                    + "const vec3 kU = vec3(-0.148223, -0.290993, 0.439216);\n"
                    + "const vec3 kV = vec3(0.439216, -0.367788, -0.071427);\n"
                    + "float luma(float x, float y) {\n"
                    + "    vec3 rgb = texture2D(uTexture, vec2(x + 0.5, y + 0.5) / uSize).rgb;\n"
                    + "    return dot(rgb, kY) + 16.0 / 255.0;\n"
                    + "}\n"
                    // Sampling the corner shared by a 2x2 block averages it through linear filtering.
                    + "vec2 chroma(float c, float r) {\n"
                    + "    vec3 rgb = texture2D(uTexture, vec2(2.0 * c + 1.0, 2.0 * r + 1.0) / uSize).rgb;\n"
                    + "    return vec2(dot(rgb, kU), dot(rgb, kV)) + 128.0 / 255.0;\n"
                    + "}\n"
                    + "void main() {\n"
                    + "    vec2 pos = floor(gl_FragCoord.xy);\n"
                    + "    if (pos.y < uSize.y) {\n"
                    + "        float x = pos.x * 4.0;\n"
                    + "        gl_FragColor = vec4(luma(x, pos.y), luma(x + 1.0, pos.y),\n"
                    + "                luma(x + 2.0, pos.y), luma(x + 3.0, pos.y));\n"
                    + "    } else if (uPlanar > 0.5) {\n"
                    + "        float halfStride = uStride * 0.5;\n"
                    + "        float planeSize = halfStride * floor(uSize.y * 0.5);\n"
                    + "        float offset = (pos.y - uSize.y) * uStride + pos.x * 4.0;\n"
                    + "        bool isV = offset >= planeSize;\n"
                    + "        if (isV) {\n"
                    + "            offset -= planeSize;\n"
                    + "        }\n"
                    + "        float r = floor((offset + 0.5) / halfStride);\n"
                    + "        float c = offset - r * halfStride;\n"
                    + "        vec2 c0 = chroma(c, r);\n"
                    + "        vec2 c1 = chroma(c + 1.0, r);\n"
                    + "        vec2 c2 = chroma(c + 2.0, r);\n"
                    + "        vec2 c3 = chroma(c + 3.0, r);\n"
                    + "        gl_FragColor = isV ? vec4(c0.y, c1.y, c2.y, c3.y) : vec4(c0.x, c1.x, c2.x, c3.x);\n"
                    + "    } else {\n"
                    + "        float r = pos.y - uSize.y;\n"
                    + "        float c = pos.x * 2.0;\n"
                    + "        vec2 c0 = chroma(c, r);\n"
                    + "        vec2 c1 = chroma(c + 1.0, r);\n"
                    + "        gl_FragColor = vec4(c0.x, c0.y, c1.x, c1.y);\n"
                    + "    }\n"
                    + "}\n";

    /**
     * A four-vertex triangle strip covering clip space from -1 to 1, so the draw covers every
     * pixel of the target.
     */
    private static final float[] QUAD = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };

    /**
     * A direct buffer in native byte order, as glVertexAttribPointer requires for a Java Buffer;
     * its position is reset before each draw.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * Float.BYTES)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    /**
     * GL object names, where 0 means not created; both convert and release check for 0.
     */
    private int program;
    private int framebuffer;
    private int targetTexture;
    private int positionLocation;
    private int textureLocation;
    private int sizeLocation;
    private int strideLocation;
    private int planarLocation;

    /**
     * Layout from the last init: outputWidth is stride/4 RGBA pixels, and outputHeight covers
     * height luma rows plus height/2 chroma rows.
     */
    private int width;
    private int height;
    private int stride;
    private int format;
    private int outputWidth;
    private int outputHeight;

    /**
     * Prepares conversion of width x height pictures into the given format (1 = I420, otherwise
     * NV12) and returns the row stride: the width rounded up to a multiple of 8.
     */
    public int init(EGLContext eglContext, int width, int height, int format) {
        // Frees objects from any earlier init, so calling init again with a new size replaces them
        // instead of leaving them allocated.
        release();
        this.width = width;
        this.height = height;
        this.format = format;
        // Rounding to 8 makes stride/4 a whole number of pixels and makes stride/2, one I420
        // chroma row, a multiple of 4, so no four-byte output pixel spans two chroma rows. For
        // example, width 1282 gives stride 1288, 322 pixels per row and 644-byte chroma rows.
        stride = (width + 7) & ~7;
        outputWidth = stride / 4;
        // For 1920x1080 the target is 480x1620 pixels, or 3,110,400 bytes, which equals
        // 1920*1080*3/2.
        outputHeight = height * 3 / 2;
        // An invalid size still returns the computed stride but creates no GL objects, so a later
        // convert logs and returns.
        if (width <= 0 || height <= 0) {
            Log.e(TAG, "TextureToYUV invalid size " + width + "x" + height);
            return stride;
        }

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        targetTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, targetTexture);
        // Allocates storage with no initial data; each convert renders into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, outputWidth, outputHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // In OpenGL ES 2.0 a non-power-of-two texture is complete only with clamp-to-edge wrapping
        // and a non-mipmap minification filter, so these settings let any picture size work as the
        // render target.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glGenFramebuffers(1, ids, 0);
        framebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, targetTexture, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // An incomplete framebuffer is only logged; init still builds the program and returns the
        // stride.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "TextureToYUV framebuffer incomplete 0x" + Integer.toHexString(status));
        }

        program = createProgram();
        // If compiling or linking failed, program stays 0 and convert will refuse to run.
        if (program != 0) {
            positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
            textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
            sizeLocation = GLES20.glGetUniformLocation(program, "uSize");
            strideLocation = GLES20.glGetUniformLocation(program, "uStride");
            planarLocation = GLES20.glGetUniformLocation(program, "uPlanar");
        }
        return stride;
    }

    /**
     * Converts the OES texture and reads the stride*height*3/2 result bytes into out from
     * position 0.
     */
    public void convert(int textureId, ByteBuffer out) {
        // program and framebuffer are 0 before init, after release, or when creation failed.
        if (program == 0 || framebuffer == 0) {
            Log.e(TAG, "TextureToYUV not initialised");
            return;
        }
        // The number of bytes glReadPixels writes: four per target pixel, which equals
        // stride*height*3/2 when the height is even.
        int size = outputWidth * outputHeight * 4;
        // Capacity rather than remaining space is checked, because the read always starts at
        // position 0; a null or too-small buffer is refused rather than partly written.
        if (out == null || out.capacity() < size) {
            Log.e(TAG, "TextureToYUV output buffer too small, need " + size);
            return;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // The viewport matches the target, so each fragment is exactly one output pixel.
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        // Blending, depth or scissor state left on by other GL code on this context would alter or
        // clip the written bytes.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The OES texture goes on unit 0, and the sampler uniform is pointed at that unit.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(textureLocation, 0);
        // uSize normalises sample positions and splits the target at row height. Rows below it are
        // luma, and each output pixel at column x holds the Y bytes for picture columns 4x to
        // 4x+3.
        GLES20.glUniform2f(sizeLocation, width, height);
        // In the I420 branch, uStride turns an output pixel into a byte offset inside the chroma
        // area: (row - height) * stride + 4x. The U plane comes first, and V begins halfStride *
        // floor(height/2) bytes later. For 1920x1080, the pixel at x 10, row 1380 has offset
        // 576040, which is past the 518400-byte U plane, so it writes V for chroma row 60, columns
        // 40 to 43.
        GLES20.glUniform1f(strideLocation, stride);
        // The NV12 branch instead uses chroma row r = row - height and writes U and V for chroma
        // columns 2x and 2x+1, four bytes per pixel.
        GLES20.glUniform1f(planarLocation, format == FORMAT_I420 ? 1f : 0f);

        // The vertex buffer is shared across calls, and the GL call reads from its current
        // position.
        quad.position(0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);

        out.position(0);
        // RGBA rows are always a multiple of 4 bytes, so alignment 4 packs the rows with no
        // padding between them.
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
        // Reads from the framebuffer bound at the start of convert, so that binding must stay in
        // place until here.
        GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, out);
        // Leaves the position at 0 so the caller can read the frame from the start.
        out.position(0);

        // Restores the default texture, program and framebuffer bindings for later GL code on this
        // context.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Frees the program, framebuffer and target texture. */
    public void release() {
        // Each name is zeroed after deletion, so repeated calls, and the release at the start of
        // init, find nothing left to free.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = 0;
        }
        if (targetTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{targetTexture}, 0);
            targetTexture = 0;
        }
    }

    /**
     * Compiles both shaders and links them. On any failure it returns 0, having deleted whatever
     * it created.
     */
    private static int createProgram() {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        if (vertexShader == 0 || fragmentShader == 0) {
            // glDeleteShader silently ignores 0, so both are passed even when only one of them
            // compiled.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders alive while attached.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // On link failure the info log is written before the program is deleted.
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "TextureToYUV link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Returns a compiled shader name, or 0 after logging the info log and deleting the shader.
     */
    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            Log.e(TAG, "TextureToYUV glCreateShader failed");
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "TextureToYUV shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
