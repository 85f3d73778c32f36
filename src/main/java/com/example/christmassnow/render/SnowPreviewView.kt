package com.example.christmassnow.render

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import com.example.christmassnow.data.SnowSettings
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The configuration screen's live preview: draws a [SnowScene] in an OpenGL ES 3 context at the
 * settings' frame rate, and stops drawing while paused.
 */
class SnowPreviewView(context: Context) : GLSurfaceView(context), GLSurfaceView.Renderer {

    val scene = SnowScene()
    private var frameStartNanos = 0L

    init {
        setEGLContextClientVersion(3)
        setRenderer(this)
    }

    fun submitSettings(settings: SnowSettings) {
        scene.settings = settings
    }

    fun submitBackground(bitmap: Bitmap?) = scene.setBackground(bitmap)

    fun submitTilt(gravityX: Float, gravityY: Float) = scene.setTilt(gravityX, gravityY)

    fun resume() = onResume()

    fun pause() = onPause()

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // A new context holds none of the scene's GL objects.
        scene.invalidateGl()
        frameStartNanos = System.nanoTime()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) = scene.onSurfaceChanged(width, height)

    override fun onDrawFrame(gl: GL10?) {
        // Waits out the rest of the frame that the settings' rate allows, then draws the next.
        val waitNanos = frameStartNanos + 1_000_000_000L / scene.settings.frameRate - System.nanoTime()
        if (waitNanos > 0L) Thread.sleep(waitNanos / 1_000_000L, (waitNanos % 1_000_000L).toInt())
        val now = System.nanoTime()
        scene.drawFrame(((now - frameStartNanos) / 1_000_000_000.0).toFloat())
        frameStartNanos = now
    }
}
