/*
 * Sets up an EGL14 display, an 8-bit RGB config and an ES 2 context in the constructor, and throws
 * at the first step that fails. A window surface is added later from a SurfaceTexture. Callers go
 * through create, then createSurface, then makeCurrent on the thread that will draw, and finally
 * release. release tears down the surface, the context and the display in that order.
 */
package com.alvivan.webrtc;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL14 display, config and OpenGL ES 2 context, with one window surface to make current.
 */
public class EglBase {
    private EGLDisplay eglDisplay;
    private EGLConfig eglConfig;
    private EGLContext eglContext;
    /**
     * Starts as EGL_NO_SURFACE so release can tell whether there is a surface to destroy.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Asks for no alpha size; the config must render ES 2 and back window surfaces, which
     * createSurface needs.
     */
    private static final int[] CONFIG_ATTRIBUTES = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_NONE
    };

    /**
     * A null sharedContext shares with no other context.
     */
    public static EglBase create(EGLContext sharedContext) {
        return new EglBase(sharedContext);
    }

    private EglBase(EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == null || eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("Unable to get EGL14 display");
        }
        int[] version = new int[2];
        // EGL writes the major version into version[0] and the minor into version[1]; neither is
        // read afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("Unable to initialize EGL14");
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config; a call can succeed with zero matches and leave
        // configs[0] null, hence the numConfigs check.
        if (!EGL14.eglChooseConfig(eglDisplay, CONFIG_ATTRIBUTES, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0) {
            throw new RuntimeException("Unable to find an EGL config");
        }
        eglConfig = configs[0];
        // Requests an ES 2 context, matching the ES2 bit that the config was chosen with.
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig,
                sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext, contextAttributes, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("Failed to create EGL context");
        }
    }

    public void createSurface(SurfaceTexture surfaceTexture) {
        int[] surfaceAttributes = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceTexture,
                surfaceAttributes, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Failed to create window surface");
        }
    }

    public void makeCurrent() {
        // Uses the one surface for both drawing and reading; before createSurface this passes
        // EGL_NO_SURFACE.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void release() {
        // Unbinding comes first because EGL only defers the destruction of a surface or context
        // that is still current.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(eglDisplay);
        // After this every field holds an EGL "no object" value, so a later makeCurrent fails and
        // throws.
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglConfig = null;
    }
}
