package com.galvera.Galvera.encoding;

import android.annotation.SuppressLint;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.util.HashMap;

/**
 * The EGL window surface that an encoder's input surface is bound to, kept per EGL context so that
 * a context has at most one attached surface.
 */
@SuppressLint({ "NewApi" })
public final class EglHelper {
    private static final HashMap<EGLContext, EglHelper> helpers = new HashMap<EGLContext, EglHelper>();

    public EGLDisplay display;
    public EGLContext eglContext;
    public EGLSurface eglSurface;

    private EglHelper(EGLDisplay display, EGLContext eglContext, EGLSurface eglSurface) {
        this.display = display;
        this.eglContext = eglContext;
        this.eglSurface = eglSurface;
    }

    public static synchronized EglHelper find(EGLContext context) {
        return helpers.get(context);
    }

    /**
     * Creates a window surface for the surface with the config of the given context. Nothing is
     * attached when there is no current display or the surface cannot be created.
     */
    public static synchronized void attach(EGLContext context, Surface surface) {
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        if (display == null || display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        int[] configId = new int[1];
        EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, configId, 0);
        int[] attributes = { EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return;
        }
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[] { EGL14.EGL_NONE }, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            return;
        }
        helpers.put(context, new EglHelper(display, context, eglSurface));
    }

    public static synchronized void release(EGLContext context) {
        EglHelper helper = helpers.remove(context);
        if (helper != null) {
            EGL14.eglDestroySurface(helper.display, helper.eglSurface);
        }
    }

    /**
     * Stamps the next frame. The time is given in microseconds; EGL takes nanoseconds.
     */
    public void setPresentationTime(long presentationTimeUs) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, presentationTimeUs * 1000);
    }

    /**
     * Submits the rendered frame to the encoder's input surface.
     */
    public void swapBuffers() {
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    /**
     * Makes the surface current on the calling thread, so the caller can render into it.
     */
    public void prepare() {
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }
}
