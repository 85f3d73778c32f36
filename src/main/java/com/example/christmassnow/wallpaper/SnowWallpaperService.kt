/*
 * Forwards the wallpaper engine's surface, visibility and launcher-offset callbacks to a single
 * render thread. A new thread is created whenever a surface appears, and it is shut down and
 * joined when the surface or the engine goes away. The last known size and visibility are cached,
 * so a thread created after those callbacks still starts with the current state.
 */
package com.example.christmassnow.wallpaper

import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

/**
 * Live wallpaper service that hosts [SnowEngine], a thin surface-lifecycle owner.
 *
 * The actual rendering is performed on [WallpaperRenderThread] so the snow scene can advance
 * independently of the service callbacks.
 */
class SnowWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine = SnowEngine()

    private inner class SnowEngine : Engine() {
        private var renderThread: WallpaperRenderThread? = null
        private var surfaceWidth = 0
        private var surfaceHeight = 0
        private var visible = false

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            setOffsetNotificationsEnabled(true)
            setTouchEventsEnabled(false)
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            // Stopping first means a repeated onSurfaceCreated without a destroy in between never
            // leaves two threads drawing into the same holder.
            stopRenderer()
            val thread = WallpaperRenderThread(applicationContext, holder).also { it.start() }
            // A size of 0 means no onSurfaceChanged has arrived yet; the thread then waits until
            // one is pushed.
            if (surfaceWidth > 0 && surfaceHeight > 0) {
                thread.updateSurfaceSize(surfaceWidth, surfaceHeight)
            }
            thread.setVisible(visible)
            renderThread = thread
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            // The size is cached here as well as forwarded, so a thread created later by
            // onSurfaceCreated can be seeded with it.
            surfaceWidth = width
            surfaceHeight = height
            renderThread?.updateSurfaceSize(width, height)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            this.visible = visible
            renderThread?.setVisible(visible)
        }

        override fun onOffsetsChanged(
            xOffset: Float,
            yOffset: Float,
            xOffsetStep: Float,
            yOffsetStep: Float,
            xPixelOffset: Int,
            yPixelOffset: Int
        ) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset)
            renderThread?.setLauncherOffset(xOffset)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // The renderer is joined (for up to 3 seconds) before the superclass call, so drawing
            // stops before the surface is torn down; resetting the size to 0 keeps a stale size
            // from seeding the next thread.
            stopRenderer()
            surfaceWidth = 0
            surfaceHeight = 0
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            stopRenderer()
            visible = false
            super.onDestroy()
        }

        private fun stopRenderer() {
            renderThread?.let {
                // The field is cleared before the blocking join, so any forwarding call made
                // afterwards finds no thread.
                renderThread = null
                it.shutdownAndJoin()
            }
        }
    }
}
