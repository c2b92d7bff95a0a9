/*
 * Sets up an offscreen EGL context for OpenGL ES 2 or 3. The constructor gets and initializes the
 * default display, picks an 8-bit RGBA config that supports pbuffers, then creates the context and
 * a 1x1 pbuffer. If any step fails, it releases whatever was already created and rethrows. A
 * thread must call makeCurrent before createTexture or deleteTexture, because GL calls act on the
 * calling thread's current context. release tears everything down, and calling it again returns
 * early once the display has been cleared.
 */
package stream.capture;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * An EGL14 context of the given OpenGL ES version with a 1x1 pbuffer surface to make it current.
 */
public class GlContext {
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public GlContext(int esVersion) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed: " + eglError());
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            // Marking the display as absent keeps release from calling eglTerminate on a display
            // that never initialized.
            display = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("eglInitialize failed: " + eglError());
        }
        try {
            EGLConfig config = chooseConfig(esVersion);
            int[] contextAttribs = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, esVersion,
                    EGL14.EGL_NONE
            };
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT) {
                // A null context is normalized to EGL_NO_CONTEXT so the cleanup in release skips
                // eglDestroyContext for it.
                context = EGL14.EGL_NO_CONTEXT;
                throw new RuntimeException("eglCreateContext failed: " + eglError());
            }
            int[] surfaceAttribs = {
                    EGL14.EGL_WIDTH, 1,
                    EGL14.EGL_HEIGHT, 1,
                    EGL14.EGL_NONE
            };
            surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0);
            if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
                // As with the context, a failed surface is normalized so release does not try to
                // destroy it.
                surface = EGL14.EGL_NO_SURFACE;
                throw new RuntimeException("eglCreatePbufferSurface failed: " + eglError());
            }
        } catch (RuntimeException e) {
            // Any failure after eglInitialize ends here. release destroys only the handles already
            // created and terminates the display, then the same exception propagates to the
            // caller.
            release();
            throw e;
        }
    }

    private EGLConfig chooseConfig(int esVersion) {
        // ES 3 and above need the ES3 renderable bit from EGLExt, and anything lower asks for ES2.
        // Example: esVersion 3 gives EGL_OPENGL_ES3_BIT_KHR and esVersion 2 gives
        // EGL_OPENGL_ES2_BIT.
        int renderableType = esVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        // Only one config is requested. A false return, a zero count or a null slot each count as
        // failure, and the first match is used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0)
                || count[0] <= 0 || configs[0] == null) {
            throw new RuntimeException("eglChooseConfig failed for ES " + esVersion + ": " + eglError());
        }
        return configs[0];
    }

    public void makeCurrent() {
        // The 1x1 pbuffer serves as both draw and read surface. It exists only so the context can
        // be made current without a window.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed: " + eglError());
        }
    }

    /**
     * Needs a current context on the calling thread. Creates an external OES texture with linear
     * filtering and edge clamping, then unbinds it so the binding is not left set for later GL
     * calls.
     */
    public int createTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return ids[0];
    }

    public void deleteTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    public EGLContext getEglContext() {
        return context;
    }

    public void release() {
        if (display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        // Releases the calling thread's current binding first, so EGL does not defer destroying a
        // surface or context that is still current.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
        if (context != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(display, context);
            context = EGL14.EGL_NO_CONTEXT;
        }
        EGL14.eglTerminate(display);
        display = EGL14.EGL_NO_DISPLAY;
    }

    private static String eglError() {
        // Formats the last EGL error code in hex. Example: a code of 12288 prints as 0x3000.
        return "0x" + Integer.toHexString(EGL14.eglGetError());
    }
}
