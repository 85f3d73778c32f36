package com.example.christmassnow.background

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class BackgroundFramingTest {

    private fun uvRect(
        surface: Pair<Int, Int>,
        bitmap: Pair<Int, Int>,
        zoom: Float = 1f,
        panX: Float = 0f,
        panY: Float = 0f,
        offset: Float = 0.5f,
        parallax: Float = 0f,
    ) = FloatArray(4).also {
        BackgroundFraming.uvRect(surface.first, surface.second, bitmap.first, bitmap.second,
            zoom, panX, panY, offset, parallax, it)
    }

    @Test
    fun showsWhatTheCropDialogFramed() {
        // A bitmap of the surface's shape, zoomed twice and panned to its left and bottom edges.
        assertArrayEquals(floatArrayOf(0.25f, 0.75f, 0.5f, 0.5f),
            uvRect(1080 to 1920, 540 to 960, zoom = 2f, panX = 1f, panY = -1f), 1e-5f)
        // A wide bitmap covers a tall surface by its height: an eighth of its width shows.
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, 0.125f, 1f), uvRect(1000 to 2000, 4000 to 1000), 1e-5f)
        assertArrayEquals(floatArrayOf(0.9375f, 0.5f, 0.125f, 1f),
            uvRect(1000 to 2000, 4000 to 1000, panX = -1f, panY = 1f), 1e-5f)
        // A tall bitmap on a wide surface, panned to its top edge.
        assertArrayEquals(floatArrayOf(0.5f, 0.125f, 1f, 0.25f),
            uvRect(2000 to 1000, 1000 to 2000, panY = 1f), 1e-5f)
    }

    @Test
    fun launcherOffsetSlidesAcrossTheParallaxFractionWithinTheBitmap() {
        val wide = 1000 to 2000
        val bitmap = 4000 to 1000
        assertArrayEquals(floatArrayOf(0.46875f, 0.5f, 0.125f, 1f),
            uvRect(wide, bitmap, offset = 0f, parallax = 0.5f), 1e-5f)
        assertArrayEquals(floatArrayOf(0.53125f, 0.5f, 0.125f, 1f),
            uvRect(wide, bitmap, offset = 1f, parallax = 0.5f), 1e-5f)
        assertArrayEquals(uvRect(wide, bitmap), uvRect(wide, bitmap, offset = 0f), 0f)
        assertArrayEquals(floatArrayOf(0.9375f, 0.5f, 0.125f, 1f),
            uvRect(wide, bitmap, panX = -1f, offset = 1f, parallax = 0.5f), 1e-5f)
    }
}
