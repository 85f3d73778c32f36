package com.example.christmassnow.background

import kotlin.math.max

/**
 * Which part of the background bitmap a surface shows, framed as the crop dialog previews it.
 */
object BackgroundFraming {

    /**
     * Fills [out] with (centre u, centre v, width, height) in bitmap texture coordinates, v = 0
     * being the bitmap's top row. The bitmap covers the surface, is zoomed by [zoom] and moved by
     * [panX] and [panY], fractions (-1..1) of the largest pan: +1 brings the left or top edge into
     * view. A [parallaxWidthFraction] above 0 lets [parallaxOffset] (0 left, 1 right) slide the
     * shown part across that fraction of its width. The result never leaves the bitmap.
     */
    fun uvRect(
        surfaceWidth: Int,
        surfaceHeight: Int,
        bitmapWidth: Int,
        bitmapHeight: Int,
        zoom: Float,
        panX: Float,
        panY: Float,
        parallaxOffset: Float,
        parallaxWidthFraction: Float,
        out: FloatArray,
    ) {
        val coverScale = max(
            surfaceWidth / bitmapWidth.toFloat(),
            surfaceHeight / bitmapHeight.toFloat(),
        ) * zoom
        val width = (surfaceWidth / (bitmapWidth * coverScale)).coerceAtMost(1f)
        val height = (surfaceHeight / (bitmapHeight * coverScale)).coerceAtMost(1f)
        val slide = (parallaxOffset - 0.5f) * parallaxWidthFraction * width
        out[0] = (0.5f - panX * (1f - width) / 2f + slide).coerceIn(width / 2f, 1f - width / 2f)
        out[1] = 0.5f - panY * (1f - height) / 2f
        out[2] = width
        out[3] = height
    }
}
