/*
 * Sets EGL up in a fixed order: initialise picks a display, an RGBA8888 window config able to
 * render ES 3, and a context. createWindowSurface then ties that config to a window, makeCurrent
 * attaches the context to it, and swapBuffers shows each frame. All methods share the display,
 * context, surface and config fields, which hold EGL's NO_ sentinels (config null) when unset.
 * releaseSurface drops only the window surface, so a new one can be made for the same context,
 * while release tears everything down.
 */
package com.example.christmassnow.render

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * An EGL14 display and OpenGL ES 3 context, and the window surface it draws into, for the
 * wallpaper's render thread. All calls come from that thread.
 */
class EglCore {
    private var display: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var surface: EGLSurface? = EGL14.EGL_NO_SURFACE
    private var config: EGLConfig? = null

    /**
     * Returns false when any step fails. createWindowSurface and makeCurrent use the display and
     * config set here, so this must succeed first.
     */
    fun initialise(): Boolean {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // eglInitialize writes the major and minor EGL version into the two slots of one array.
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            return false
        }
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_NONE,
        )
        // Only the first matching config is asked for; count says whether any matched.
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return false
        }
        config = configs[0]
        val contextAttributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttributes, 0)
        return context != EGL14.EGL_NO_CONTEXT
    }

    fun createWindowSurface(window: Surface): Boolean {
        surface = EGL14.eglCreateWindowSurface(display, config, window, intArrayOf(EGL14.EGL_NONE), 0)
        return surface != EGL14.EGL_NO_SURFACE
    }

    fun makeCurrent(): Boolean = EGL14.eglMakeCurrent(display, surface, surface, context)

    /** False when the frame could not be shown, as when the context is lost. */
    fun swapBuffers(): Boolean = EGL14.eglSwapBuffers(display, surface)

    fun releaseSurface() {
        if (surface == EGL14.EGL_NO_SURFACE) return
        // Unbinds the context first, so the surface is no longer current when it is destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, surface)
        surface = EGL14.EGL_NO_SURFACE
    }

    /** Releases the surface, the context and the display; later calls do nothing. */
    fun release() {
        if (display == EGL14.EGL_NO_DISPLAY) return
        releaseSurface()
        if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(display)
        context = EGL14.EGL_NO_CONTEXT
        display = EGL14.EGL_NO_DISPLAY
        config = null
    }
}
