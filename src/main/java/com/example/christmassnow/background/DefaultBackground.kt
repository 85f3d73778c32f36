/*
 * Paints a fixed 1080×1920 winter night scene onto a Bitmap once and hands the same bitmap to
 * every caller afterwards. create() runs the painters in a fixed back-to-front order (sky, moon,
 * stars, ridges, trees, foreground drift, vignette), so each layer covers the ones before it. One
 * seeded Random is passed first to the stars and then to the tree line, so the output is the same
 * on every run. Changing the order or the count of random draws will change where later stars and
 * trees land.
 */
package com.example.christmassnow.background

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.sin
import kotlin.random.Random

/**
 * The built-in Christmas scene. Drawn procedurally with Android graphics from a fixed
 * random seed, so the painting is deterministic, and cached for the process lifetime.
 */
object DefaultBackground {

    private const val WIDTH = 1080
    private const val HEIGHT = 1920

    @Volatile
    private var cached: Bitmap? = null

    /**
     * Double-checked locking builds the scene at most once. Every caller gets the same Bitmap
     * instance, so drawing into it or recycling it affects all later users.
     */
    fun get(): Bitmap =
        cached ?: synchronized(this) { cached ?: create().also { cached = it } }

    private fun create(): Bitmap {
        val bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // The fixed seed makes every call to create() produce the same picture.
        val random = Random(20241224)
        val w = WIDTH.toFloat()
        val h = HEIGHT.toFloat()

        paintSky(c, w, h)
        paintMoon(c, w, h)
        paintStars(c, w, h, random)
        paintRidges(c, w, h)
        paintTreeLine(c, w, h, random)
        paintForegroundSnow(c, w, h)
        paintVignette(c, w, h)
        return bmp
    }

    private fun paintSky(c: Canvas, w: Float, h: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = LinearGradient(
            0f, 0f, 0f, h,
            intArrayOf(
                Color.rgb(5, 8, 20),
                Color.rgb(10, 20, 42),
                Color.rgb(22, 40, 70),
                Color.rgb(46, 68, 100),
            ),
            floatArrayOf(0f, 0.42f, 0.72f, 1f),
            Shader.TileMode.CLAMP
        )
        c.drawRect(0f, 0f, w, h, paint)
        paint.shader = null
    }

    private fun paintMoon(c: Canvas, w: Float, h: Float) {
        val cx = w * 0.74f
        val cy = h * 0.15f

        val halo = Paint(Paint.ANTI_ALIAS_FLAG)
        halo.shader = RadialGradient(
            cx, cy, w * 0.42f,
            intArrayOf(0x33DCE8FF, 0x18BFD3F2, 0x00000000),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP
        )
        c.drawCircle(cx, cy, w * 0.42f, halo)

        val disc = Paint(Paint.ANTI_ALIAS_FLAG)
        disc.color = 0x22E8F1FF
        disc.style = Paint.Style.FILL
        c.drawCircle(cx, cy, w * 0.09f, disc)

        val rim = Paint(Paint.ANTI_ALIAS_FLAG)
        rim.shader = RadialGradient(
            cx - w * 0.015f, cy - h * 0.008f, w * 0.055f,
            intArrayOf(0xFFFDFEFF.toInt(), 0xFFE4ECF7.toInt(), 0xFFC3D2E4.toInt()),
            floatArrayOf(0f, 0.6f, 1f),
            Shader.TileMode.CLAMP
        )
        c.drawCircle(cx, cy, w * 0.052f, rim)
    }

    private fun paintStars(c: Canvas, w: Float, h: Float, r: Random) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Stars fall only in the top 55% of the height (y from 0 to 1056 px). Radii run from 0.8
        // to 3.0 px and alpha from 40 to 189, so brightness varies from star to star.
        repeat(120) {
            val x = r.nextFloat() * w
            val y = r.nextFloat() * h * 0.55f
            val size = 0.8f + r.nextFloat() * 2.2f
            val alpha = (40 + r.nextFloat() * 150).toInt()
            paint.color = Color.argb(alpha, 235, 243, 255)
            c.drawCircle(x, y, size, paint)
        }
    }

    private class Ridge(val baseline: Float, val amplitude: Float, val phase: Float, val peakColor: Int, val snowColor: Int)

    /** Layered mountain ridges from far/high to near/low, each a soft gradient band. */
    private fun paintRidges(c: Canvas, w: Float, h: Float) {
        /**
         * Listed far to near so each nearer, lower and darker band is drawn over the one behind
         * it.
         */
        val ridges = listOf(
            Ridge(h * 0.70f, h * 0.065f, 0f, Color.rgb(56, 78, 112), Color.rgb(120, 146, 181)),
            Ridge(h * 0.775f, h * 0.075f, 1.7f, Color.rgb(34, 51, 79), Color.rgb(92, 116, 152)),
            Ridge(h * 0.86f, h * 0.080f, 3.4f, Color.rgb(22, 34, 55), Color.rgb(70, 92, 125)),
        )
        for (r in ridges) {
            val path = Path()
            path.moveTo(0f, h)
            path.lineTo(0f, r.baseline)
            val segs = 8
            var prevX = 0f
            var prevY = r.baseline
            for (i in 1..segs) {
                val x = w * i / segs.toFloat()
                // The peak height above the baseline swings between 0.10 and 1.00 of the
                // amplitude. For the first ridge (baseline 1344, amplitude 124.8) y therefore
                // stays between 1219.2 and 1331.5.
                val y = r.baseline -
                    r.amplitude * (0.55f + 0.45f * sin(r.phase + i * 0.83f))
                // The control point sits halfway along x at the previous height. Each segment
                // leaves flat and bends into the next point, which gives rounded crests instead of
                // sharp corners.
                path.quadTo((prevX + x) * 0.5f, prevY, x, y)
                prevX = x
                prevY = y
            }
            path.lineTo(w, h)
            path.close()
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            // The gradient starts at the ridge's highest possible point, so the peak colour sits
            // on the crests and fades to the snow colour at the bottom edge.
            p.shader = LinearGradient(
                0f, r.baseline - r.amplitude, 0f, h,
                r.peakColor, r.snowColor, Shader.TileMode.CLAMP
            )
            c.drawPath(path, p)
        }
    }

    /** A row of snow-dusted pine silhouettes along the snow line. */
    private fun paintTreeLine(c: Canvas, w: Float, h: Float, r: Random) {
        val trees = 18
        for (i in 0 until trees) {
            // Centres are spaced evenly from 3% to 97% of the width. Each is then moved by up to
            // ±18.9 px of random jitter, so the trees do not look gridded.
            val t = (i + 0.5f) / trees
            val x = w * (0.03f + t * 0.94f) + (r.nextFloat() - 0.5f) * w * 0.035f
            val heightScale = 0.55f + r.nextFloat() * 0.65f
            // Tree bases fall between 1737.6 and 1795.2 px, so the trees stand at slightly
            // different depths.
            val baseY = h * (0.905f + r.nextFloat() * 0.03f)
            drawPine(c, x, baseY, heightScale, h, r)
        }
    }

    private fun drawPine(c: Canvas, x: Float, baseY: Float, scale: Float, h: Float, r: Random) {
        // Scale runs from 0.55 to 1.2, so a tree is about 169 to 369 px tall.
        val height = h * 0.16f * scale
        val halfWidth = height * 0.30f
        val tiers = 4
        val dark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(8, 16, 28) }
        val snow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(176, 197, 222) }
        val snowShade = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(126, 150, 182) }

        for (tier in 0 until tiers) {
            val frac = tier / tiers.toFloat()
            // The tiers are drawn top to bottom, and each lower tier is wider and overlaps the one
            // above. With frac 0, 0.25, 0.5 and 0.75, the tier tops sit at 100%, 82%, 64% and 46%
            // of the height above the base.
            val tierTop = baseY - height * (1f - frac * 0.72f)
            val tierHalf = halfWidth * (0.55f + frac * 0.75f)
            val tierBottom = baseY - height * (0.7f - frac * 0.7f) + h * 0.012f
            val cone = Path().apply {
                moveTo(x, tierTop)
                lineTo(x + tierHalf, tierBottom)
                lineTo(x - tierHalf, tierBottom)
                close()
            }
            c.drawPath(cone, dark)

            // Snow highlight on each tier.
            val hi = Path().apply {
                moveTo(x, tierTop + height * 0.015f)
                lineTo(x + tierHalf * 0.72f, tierBottom - h * 0.002f)
                lineTo(x + tierHalf * 0.18f, tierBottom - (tierBottom - tierTop) * 0.42f)
                lineTo(x - tierHalf * 0.22f, tierBottom - (tierBottom - tierTop) * 0.50f)
                lineTo(x - tierHalf * 0.68f, tierBottom - h * 0.002f)
                close()
            }
            // Each tier takes one nextInt from the shared Random, so about one highlight in three
            // is shaded. These draws also move the sequence that later trees read from.
            c.drawPath(hi, if (r.nextInt(3) == 0) snowShade else snow)
        }

        // Trunk.
        val trunk = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(20, 14, 10) }
        val trunkW = halfWidth * 0.09f
        c.drawRect(x - trunkW, baseY - height * 0.06f, x + trunkW, baseY + height * 0.04f, trunk)
    }

    /** A snow drift in the immediate foreground. */
    private fun paintForegroundSnow(c: Canvas, w: Float, h: Float) {
        val drift = Path()
        drift.moveTo(0f, h)
        drift.lineTo(0f, h * 0.93f)
        val segs = 6
        var prevX = 0f
        var prevY = h * 0.93f
        for (i in 1..segs) {
            val x = w * i / segs.toFloat()
            // The drift edge varies between 0.877h and 0.933h. Because it is drawn after the tree
            // line, it paints over the lower parts of any trees it overlaps.
            val y = h * (0.905f + 0.028f * sin(i * 1.31f))
            drift.quadTo((prevX + x) * 0.5f, prevY, x, y)
            prevX = x
            prevY = y
        }
        drift.lineTo(w, h)
        drift.close()
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = LinearGradient(
            0f, h * 0.88f, 0f, h,
            intArrayOf(0xFF7E95B4.toInt(), 0xFFD5E1F0.toInt(), 0xFFF1F6FD.toInt()),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP
        )
        c.drawPath(drift, p)
    }

    /** Darkens the edges and lays a faint tint over the whole scene. */
    private fun paintVignette(c: Canvas, w: Float, h: Float) {
        val vignette = Paint(Paint.ANTI_ALIAS_FLAG)
        // The centre of the scene stays clear out to 62% of the radius, and the darkening is
        // strongest at the radius. The corners lie about 1186 px from the centre, roughly 0.79 of
        // the radius, so they get part of the shading.
        vignette.shader = RadialGradient(
            w * 0.5f, h * 0.45f, h * 0.78f,
            intArrayOf(0x00000000, 0x00000000, 0x55000000),
            floatArrayOf(0f, 0.62f, 1f),
            Shader.TileMode.CLAMP
        )
        c.drawRect(0f, 0f, w, h, vignette)

        val tint = Paint()
        tint.color = 0x10193A66
        c.drawRect(0f, 0f, w, h, tint)
    }
}
