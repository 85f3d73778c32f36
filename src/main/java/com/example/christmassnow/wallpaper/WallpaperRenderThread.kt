/*
 * Runs the snow scene's GL rendering on its own thread. The thread sleeps on a shared lock while
 * hidden. Once it is visible, it builds EGL state and a window surface, pushes settings and the
 * background into the scene, and draws frames paced to the configured frame rate. It keeps drawing
 * until it is hidden, stopped, or a buffer swap fails. The setters run on the caller's thread:
 * they write volatile fields under the lock and notify it, so any timed or untimed wait wakes
 * early. When a swap fails, the thread rebuilds EglCore and invalidates the scene's GL objects. On
 * exit it stops the tilt sensor and releases the scene and EGL. Callers must start() the thread
 * and end it with shutdownAndJoin.
 */
package com.example.christmassnow.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.os.Process
import android.util.Log
import android.view.SurfaceHolder
import com.example.christmassnow.background.BackgroundRepository
import com.example.christmassnow.data.SettingsRepository
import com.example.christmassnow.data.SnowSettings
import com.example.christmassnow.render.EglCore
import com.example.christmassnow.render.SnowScene
import com.example.christmassnow.sensor.TiltSensor

/**
 * Owns all default-framebuffer rendering for live wallpaper mode on a dedicated thread.
 */
class WallpaperRenderThread(
    context: Context,
    private val holder: SurfaceHolder
) : Thread("SnowWallpaperRenderer") {
    private val appContext = context.applicationContext
    private val repository = SettingsRepository.get(context)
    private val scene = SnowScene()
    private val tiltSensor = TiltSensor(context)
    /**
     * Every wait in the render loop is on this object, and every setter calls notifyAll on it, so
     * a state change cuts short any pending sleep.
     */
    private val lock = Object()
    @Volatile private var running = true
    @Volatile private var visible = false
    @Volatile private var launcherOffsetX = 0.5f
    @Volatile private var surfaceWidth = 0
    @Volatile private var surfaceHeight = 0
    /**
     * This is read once when run starts and is only used by parallaxWidthFraction.
     */
    private var screenWidthPx = 0
    private var egl = EglCore()
    private var appliedBackground: Bitmap? = null
    /**
     * Together with the null flag below, this sentinel makes the first applyState always load a
     * background.
     */
    private var appliedBackgroundVersion = Long.MIN_VALUE
    private var appliedUsesDefaultBackground: Boolean? = null
    private var appliedSettings: SnowSettings? = null
    private var tiltActive = false

    fun updateSurfaceSize(width: Int, height: Int) {
        synchronized(lock) {
            surfaceWidth = width
            surfaceHeight = height
            lock.notifyAll()
        }
    }

    fun setVisible(value: Boolean) {
        synchronized(lock) {
            visible = value
            lock.notifyAll()
        }
    }

    fun setLauncherOffset(value: Float) {
        // Non-finite offsets are ignored and others are clamped, so 1.3 becomes 1 and -0.2 becomes
        // 0.
        if (value.isFinite()) launcherOffsetX = value.coerceIn(0f, 1f)
    }

    fun shutdownAndJoin() {
        synchronized(lock) {
            running = false
            visible = false
            lock.notifyAll()
        }
        try {
            // This waits at most 3 seconds for the loop to exit; if the caller is interrupted, its
            // interrupt flag is restored instead of being swallowed.
            join(3_000L)
        } catch (e: InterruptedException) {
            currentThread().interrupt()
        }
    }

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
        screenWidthPx = appContext.resources.displayMetrics.widthPixels
        // A failure here is not fatal: the loop retries initialisation once a valid surface is
        // available.
        var eglReady = egl.initialise()
        try {
            while (true) {
                synchronized(lock) {
                    // While hidden, the thread blocks here; it leaves this block only when it is
                    // visible or a stop was requested.
                    while (running && !visible) lock.wait()
                    if (!running) return
                }

                val surface = holder.surface
                if (surface == null || !surface.isValid) {
                    // If the holder has no valid surface yet, the thread polls every 120 ms; a
                    // setter call wakes it sooner.
                    synchronized(lock) { lock.wait(120L) }
                    continue
                }
                if (!eglReady) {
                    egl.release()
                    egl = EglCore()
                    eglReady = egl.initialise()
                    // A new context makes the scene's existing GL objects unusable, so the scene
                    // must recreate them.
                    scene.invalidateGl()
                    if (!eglReady) {
                        synchronized(lock) { lock.wait(250L) }
                        continue
                    }
                }
                if (!egl.createWindowSurface(surface)) {
                    synchronized(lock) { lock.wait(150L) }
                    continue
                }
                if (!egl.makeCurrent()) {
                    egl.releaseSurface()
                    // Marking EGL not ready forces a full EglCore rebuild on the next pass rather
                    // than another bind on the same context.
                    eglReady = false
                    continue
                }

                // Clearing the applied-state caches makes applyState resend settings and the
                // background every time a window surface is bound, including after a context
                // rebuild.
                appliedSettings = null
                appliedBackgroundVersion = Long.MIN_VALUE
                appliedUsesDefaultBackground = null
                applyState()
                val outcome = renderWhileVisible()
                // Tilt is stopped and zeroed whenever drawing pauses; updateTilt restarts it on
                // the next visible pass if it is enabled.
                tiltSensor.stop()
                scene.setTilt(0f, 0f)
                tiltActive = false
                egl.releaseSurface()
                // After HIDDEN or STOPPED the context is kept, and the loop top either waits for
                // visibility or returns.
                if (outcome == RenderOutcome.CONTEXT_LOST) {
                    Log.i(TAG, "EGL context lost; rebuilding rendering resources")
                    egl.release()
                    egl = EglCore()
                    eglReady = egl.initialise()
                    scene.invalidateGl()
                }
            }
        } catch (e: InterruptedException) {
            Log.d(TAG, "Rendering thread interrupted")
        } catch (throwable: Exception) {
            Log.e(TAG, "Rendering thread failed", throwable)
        } finally {
            tiltSensor.stop()
            scene.release()
            egl.release()
        }
    }

    /** Renders at the clamped FPS cap while the wallpaper is visible. */
    private fun renderWhileVisible(): RenderOutcome {
        var previousTimeNanos = System.nanoTime()
        var lastWidth = -1
        var lastHeight = -1
        // lastWidth and lastHeight start at -1, so the first positive size always reaches
        // scene.onSurfaceChanged.
        while (running && visible) {
            applyState()
            updateTilt()
            val width = surfaceWidth
            val height = surfaceHeight
            if (width > 0 && height > 0 && (width != lastWidth || height != lastHeight)) {
                scene.onSurfaceChanged(width, height)
                lastWidth = width
                lastHeight = height
            }
            // With no size yet, the thread waits 60 ms and resets the clock, so the pause is not
            // counted as frame time.
            if (width <= 0 || height <= 0) {
                synchronized(lock) { lock.wait(60L) }
                previousTimeNanos = System.nanoTime()
                continue
            }

            val frameStart = System.nanoTime()
            // The step is clamped to 0–0.05 s, so a 200 ms stall advances the snow by only 50 ms.
            val deltaSeconds = ((frameStart - previousTimeNanos) / 1_000_000_000.0)
                .toFloat()
                .coerceIn(0f, MAX_FRAME_STEP)
            previousTimeNanos = frameStart

            scene.drawFrame(deltaSeconds)
            if (!egl.swapBuffers()) {
                Log.w(TAG, "eglSwapBuffers failed")
                return RenderOutcome.CONTEXT_LOST
            }

            // For example, a frame rate of 30 gives a 33,333,333 ns budget; values outside 15–60
            // are clamped first.
            val targetFrameNanos = 1_000_000_000L / scene.settings.frameRate.coerceIn(15, 60)
            val remainingNanos = targetFrameNanos - (System.nanoTime() - frameStart)
            synchronized(lock) {
                // Skipping the wait when stopping or hidden lets the while condition exit at once.
                if (!running || !visible) return@synchronized
                // If the frame took 10 ms, 23,333,333 ns remain, giving wait(23, 333333); an
                // over-budget frame still waits 1 ms.
                if (remainingNanos > 0L) lock.wait(remainingNanos / 1_000_000L, (remainingNanos % 1_000_000L).toInt())
                else lock.wait(1L)
            }
        }
        // Still running here means the loop ended because visibility was lost.
        return if (running) RenderOutcome.HIDDEN else RenderOutcome.STOPPED
    }

    /** Applies parallax, settings, and background changes between frames. */
    private fun applyState() {
        scene.setParallax(launcherOffsetX, parallaxWidthFraction())

        // Settings are compared by equality, so the scene is only reassigned when a value actually
        // differs.
        val settings = repository.settings.value
        if (settings != appliedSettings) {
            appliedSettings = settings
            scene.settings = settings
        }

        // A reload happens when the version or the default flag changes, or when no bitmap is
        // held; in the last case getBitmap is called again on every frame until it returns one.
        if (
            settings.backgroundVersion != appliedBackgroundVersion ||
            settings.usesDefaultBackground != appliedUsesDefaultBackground ||
            appliedBackground == null
        ) {
            appliedBackgroundVersion = settings.backgroundVersion
            appliedUsesDefaultBackground = settings.usesDefaultBackground
            val bitmap = BackgroundRepository.getBitmap(appContext, settings)
            appliedBackground = bitmap
            scene.setBackground(bitmap)
        }
    }

    /**
     * This is the share of the surface width that lies beyond the screen. For example, a 2160 px
     * surface on a 1080 px screen gives 0.5; the result is capped at 0.6, and it is 0 when the
     * surface is not wider than the screen.
     */
    private fun parallaxWidthFraction(): Float {
        val width = surfaceWidth
        val screenWidth = screenWidthPx
        return if (width <= 0 || screenWidth <= 0 || width <= screenWidth) {
            0f
        } else {
            ((width - screenWidth).toFloat() / width).coerceIn(0f, 0.6f)
        }
    }

    /**
     * The sensor is only started or stopped when the setting changes; while it is active, its
     * gravity values are pushed to the scene on every frame.
     */
    private fun updateTilt() {
        val enabled = scene.settings.tiltEnabled
        if (enabled && !tiltActive) {
            tiltSensor.start()
            tiltActive = true
        } else if (!enabled && tiltActive) {
            tiltSensor.stop()
            scene.setTilt(0f, 0f)
            tiltActive = false
        }
        if (tiltActive) scene.setTilt(tiltSensor.gravityX, tiltSensor.gravityY)
    }

    private enum class RenderOutcome {
        HIDDEN,
        STOPPED,
        CONTEXT_LOST
    }

    companion object {
        private const val TAG = "WallpaperRenderThread"
        /**
         * This caps a single simulation step at 50 ms.
         */
        private const val MAX_FRAME_STEP = 1f / 20f
    }
}
