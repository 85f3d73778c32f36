/*
 * Runs a CPU particle system of snowflakes inside a perspective frustum. step() advances
 * positions, velocities and rotations and recycles flakes that leave the view, and fillInstances()
 * sorts live flakes back to front into a flat 8-float-per-flake buffer. Flake state lives in
 * parallel arrays where only indices below activeCount are live, and resizing keeps that prefix
 * contiguous. Settings, aspect and tilt gravity may be set at any time and apply on the next step.
 * The first step after construction or reset() spawns the whole field.
 */
package com.example.christmassnow.snow

import com.example.christmassnow.data.SnowSettings
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * CPU snow simulation. No GL types here; per-flake instance data is produced by [fillInstances].
 */
class SnowSimulation {

    // SoA state; MAX_PARTICLES bounds the buffers allocated once up front.
    private val x = FloatArray(MAX_PARTICLES)
    private val y = FloatArray(MAX_PARTICLES)
    private val z = FloatArray(MAX_PARTICLES)
    private val velocityX = FloatArray(MAX_PARTICLES)
    private val velocityY = FloatArray(MAX_PARTICLES)
    private val depthSpeed = FloatArray(MAX_PARTICLES)
    private val sizeVariation = FloatArray(MAX_PARTICLES)
    private val alphaVariation = FloatArray(MAX_PARTICLES)
    private val speedVariation = FloatArray(MAX_PARTICLES)
    private val drift = FloatArray(MAX_PARTICLES)
    private val rotation = FloatArray(MAX_PARTICLES)
    private val rotationSpeed = FloatArray(MAX_PARTICLES)
    private val phaseA = FloatArray(MAX_PARTICLES)
    private val phaseB = FloatArray(MAX_PARTICLES)
    /**
     * bucketOf, bucketCounts, bucketStarts, bucketCursor and drawOrder are scratch space for the
     * counting sort by depth in fillInstances.
     */
    private val bucketOf = IntArray(MAX_PARTICLES)
    private val bucketCounts = IntArray(DEPTH_BUCKETS)
    private val bucketStarts = IntArray(DEPTH_BUCKETS)
    private val bucketCursor = IntArray(DEPTH_BUCKETS)
    private val drawOrder = IntArray(MAX_PARTICLES)

    /** Filled by [fillInstances]: x, y, z, size, rotation, alpha, depthBlur, pad. */
    val instanceData = FloatArray(MAX_PARTICLES * FLOATS_PER_PARTICLE)
    /**
     * Number of 8-float records written by the last fillInstances call; equals activeCount.
     */
    var instanceCount = 0
        private set

    /** Screen-frame tilt gravity applied to the flakes. */
    @Volatile
    var gravityX = 0f

    @Volatile
    var gravityY = 0f

    private var activeCount = 0

    /**
     * step and fillInstances each copy this into a local once, so one call works from a single
     * snapshot even if setSettings runs concurrently.
     */
    @Volatile
    private var settings: SnowSettings = SnowSettings.default
    /**
     * Width-to-height ratio: half-width at any depth is half-height times this.
     */
    private var aspect = 0.5f
    private var elapsed = 0f

    // Depth range and scale values derived from the settings in [updateDerivedValues].
    private var zNear = Z_NEAR
    private var zFar = 9f
    private var fallSpeed = 0.25f
    private var pixelSize = 4f
    private var initialised = false

    /**
     * Fixed seed, so each run starts with the same flake layout for the same settings.
     */
    private val random = Random(0x5EED5EED)

    fun setSettings(updated: SnowSettings) {
        this.settings = updated
    }

    /**
     * Values outside (0.05, 20) are ignored and the previous aspect is kept.
     */
    fun setAspect(updated: Float) {
        // Ignore degenerate aspect ratios.
        if (updated > 0.05f && updated < 20f) aspect = updated
    }

    /**
     * Only clears the flag; the field is respawned lazily on the next step.
     */
    fun reset() {
        initialised = false
    }

    fun step(deltaSeconds: Float) {
        // A stall advances at most 50 ms; zero or negative deltas skip the step entirely.
        val dt = deltaSeconds.coerceIn(0f, TIME_STEP_LIMIT)
        if (dt <= 0f) return
        val s = settings
        // Recomputed each step so settings changes, including the depth range spawn uses, apply at
        // once.
        updateDerivedValues(s)
        elapsed += dt

        if (!initialised) {
            // density is clamped to 0..1, so the count ranges from 240 to 3600 and never exceeds
            // MAX_PARTICLES.
            activeCount = targetCount(s)
            for (i in 0 until activeCount) spawn(i, initial = true)
            initialised = true
        } else {
            resizeField(targetCount(s))
        }

        // Screen-space tilt gravity, added as an acceleration below.
        val gx = gravityX * 0.7f
        val gy = gravityY * 0.7f
        val fall = fallSpeed
        // The three sines are weighted 0.62, 0.28 and 0.10, so the sum stays within ±1 before
        // scaling by wind × 0.62.
        val wave = s.wind * 0.62f * (sin(elapsed * 0.098f + 1.3f) * 0.62f +
            sin(elapsed * 0.041f + 0.2f) * 0.28f +
            sin(elapsed * 0.27f) * 0.10f)
        val turbulence = s.turbulence * 0.3f
        // Fraction of the velocity gap closed this step, e.g. about 0.028 at 1/60 s and 0.085 at
        // the 50 ms cap.
        val lerpT = minOf(1f, 1.7f * dt)

        for (i in 0 until activeCount) {
            val depth = z[i]
            // Frustum half extents at this flake's depth, e.g. z = 3 gives halfH ≈ 1.40.
            val halfH = depth * TAN_HALF_FOV
            val halfW = halfH * aspect
            val a = phaseA[i]
            val b = phaseB[i]

            val flutterA = sin(x[i] * 0.85f + elapsed * 0.33f + a) *
                cos(y[i] * 0.62f - elapsed * 0.21f + b)
            val flutterB = cos(y[i] * 0.95f + elapsed * 0.17f + b) *
                sin(depth * 0.7f + elapsed * 0.27f + a)
            val gust = 0.65f + 0.35f * sin(elapsed * 0.45f + a * 2f)

            // Ease velocities toward the wind/turbulence targets, then add tilt gravity.
            val fallJitter = speedVariation[i]
            val targetVx = wave * drift[i] + turbulence * flutterA * (drift[i] + 0.55f) * gust
            val targetVy = -fall * fallJitter + turbulence * 0.42f * flutterB * fallJitter
            velocityX[i] += (targetVx - velocityX[i]) * lerpT + gx * dt
            velocityY[i] += (targetVy - velocityY[i]) * lerpT + gy * dt
            // Keep velocities bounded so frame stalls or tilt spikes stay controlled.
            velocityX[i] = velocityX[i].coerceIn(-1.6f, 1.6f)
            // The range is asymmetric: downward speed may reach 1.2, upward only 0.8.
            velocityY[i] = velocityY[i].coerceIn(-1.2f, 0.8f)
            x[i] += velocityX[i] * dt
            y[i] += velocityY[i] * dt
            // depthSpeed is always positive, so flakes drift toward the viewer until they pass
            // zNear × 0.97 and are recycled.
            z[i] -= depthSpeed[i] * dt
            rotation[i] += rotationSpeed[i] * dt

            // Recycle flakes that leave the frustum below, above, at the sides, or outside the depth
            // range.
            val leftTop = y[i] > halfH * 1.4f
            if (leftTop || y[i] < -halfH * 1.18f || x[i] < -halfW * 1.4f || x[i] > halfW * 1.4f ||
                z[i] < zNear * 0.97f || z[i] > zFar * 1.03f
            ) {
                spawn(i, initial = false)
                // Flakes pushed out through the top by tilt gravity come back in from below.
                if (leftTop) {
                    // spawn placed the flake above the top, so mirroring y puts it below the
                    // bottom edge; flipping its downward start velocity sends it upward.
                    y[i] = -y[i]
                    velocityY[i] = -velocityY[i]
                }
            }
        }
    }

    /** Packs live flakes back to front into [instanceData] and returns the instance count. */
    fun fillInstances(): Int {
        val s = settings
        // The floor keeps bucketScale and nearMiss finite when the span is zero.
        val depthRange = (zFar - zNear).coerceAtLeast(0.001f)
        // Focal plane sits 42% of the way into the depth range.
        val focal = zNear + depthRange * 0.42f
        val bucketScale = DEPTH_BUCKETS.toFloat() / depthRange

        for (i in 0 until DEPTH_BUCKETS) bucketCounts[i] = 0
        for (i in 0 until activeCount) {
            // E.g. zNear 1.02 and zFar 3.42 give a scale of 3.33, so z = 2.0 maps to bucket 3;
            // coercion catches flakes in the 3% margins.
            val bucket = ((z[i] - zNear) * bucketScale).toInt().coerceIn(0, DEPTH_BUCKETS - 1)
            bucketOf[i] = bucket
            bucketCounts[bucket]++
        }
        // Prefix sums turn per-bucket counts into each bucket's start offset in drawOrder.
        var cursor = 0
        for (bucket in 0 until DEPTH_BUCKETS) {
            bucketStarts[bucket] = cursor
            bucketCursor[bucket] = cursor
            cursor += bucketCounts[bucket]
        }
        for (i in 0 until activeCount) {
            val bucket = bucketOf[i]
            drawOrder[bucketCursor[bucket]++] = i
        }

        var o = 0
        // Buckets are written far to near for back-to-front drawing; within a bucket, flakes keep
        // index order rather than exact depth.
        for (bucket in DEPTH_BUCKETS - 1 downTo 0) {
            val end = bucketStarts[bucket] + bucketCounts[bucket]
            for (ordered in bucketStarts[bucket] until end) {
                val i = drawOrder[ordered]
                val depth = z[i]
                // Fade flakes in near the front of the depth range.
                val entry = smooth(1f, 1.45f, depth)
                val nearMiss = (depth - focal) / depthRange
                // 0.40 + nearMiss crosses 0.8–1 for flakes about 82–102% into the range, so focus
                // drops from 1 to 0 at the far end.
                val focus = 1f - smooth(0.8f, 1f, 0.40f + nearMiss)
                val twinkle = 0.88f + 0.12f * sin(elapsed * 0.9f + phaseA[i] * 3f)
                val signedNearMiss = nearMiss.coerceIn(-0.60f, 1f)
                // Defocus is 0.10 at the focal plane and grows with distance from it; the result
                // times depthOfField is clamped to 0.9, enlarging a flake by up to 1.585×.
                val defocus = 0.10f + abs(signedNearMiss) * 1.90f
                val depthBlur = (s.depthOfField * defocus).coerceIn(0f, 0.9f)
                val size = pixelSize * sizeVariation[i] * (1f + 0.65f * depthBlur)
                val alpha = (alphaVariation[i] * s.opacity * entry * focus * twinkle).coerceIn(0f, 1f)
                instanceData[o++] = x[i]
                instanceData[o++] = y[i]
                instanceData[o++] = depth
                instanceData[o++] = size
                instanceData[o++] = rotation[i]
                instanceData[o++] = alpha
                instanceData[o++] = depthBlur
                // Padding so each record is exactly FLOATS_PER_PARTICLE floats.
                instanceData[o++] = 0f
            }
        }
        instanceCount = o / FLOATS_PER_PARTICLE
        return instanceCount
    }

    private fun updateDerivedValues(s: SnowSettings) {
        zNear = Z_NEAR
        // The span runs from 2.4 to 16 as depth goes from 0 to 1; depth is not clamped here.
        zFar = zNear + (MIN_DEPTH_SPAN + s.depth * (MAX_DEPTH_SPAN - MIN_DEPTH_SPAN))
        fallSpeed = 0.10f + s.fallSpeed * 0.38f
        pixelSize = 0.004f + s.flakeSize * 0.0215f
    }

    private fun targetCount(s: SnowSettings): Int {
        val density = s.density.coerceIn(0f, 1f)
        return (240f + density * 3360f).toInt()
    }

    private fun resizeField(target: Int) {
        if (target == activeCount) return
        // Shrinking drops the highest indices, while growing spawns the new flakes above the top
        // edge.
        if (target < activeCount) {
            activeCount = target
            return
        }
        for (i in activeCount until target) spawn(i, initial = false)
        activeCount = target
    }

    private fun spawn(i: Int, initial: Boolean) {
        val nearSpawn = zNear + 0.35f
        // Depth is uniform between zNear + 0.35 and zFar.
        val d = nearSpawn + random.nextFloat() * (zFar - zNear - 0.35f)
        val halfH = d * TAN_HALF_FOV
        val halfW = halfH * aspect
        z[i] = d
        if (initial) {
            // Initial flakes fill the full visible height and a width 15% wider than the frustum
            // on each side.
            x[i] = -halfW * 1.15f + random.nextFloat() * halfW * 2.3f
            y[i] = -halfH + random.nextFloat() * halfH * 2f
        } else {
            // Respawn just above the top edge.
            x[i] = -halfW * 1.2f + random.nextFloat() * halfW * 2.4f
            y[i] = halfH * (1.02f + random.nextFloat() * 0.3f)
        }
        // Start near the fall speed with some per-flake variation.
        velocityX[i] = 0f
        velocityY[i] = -fallSpeed * (0.7f + random.nextFloat() * 0.6f)
        depthSpeed[i] = 0.015f + random.nextFloat() * 0.06f
        // Occasionally make a flake much larger.
        val baseSize = 0.55f + random.nextFloat() * random.nextFloat() * 1.15f
        sizeVariation[i] = if (random.nextFloat() < 0.055f) baseSize * 2.1f else baseSize
        alphaVariation[i] = 0.55f + random.nextFloat() * 0.45f
        speedVariation[i] = 0.68f + random.nextFloat() * 0.64f
        drift[i] = 0.45f + random.nextFloat() * 1.15f
        // 6.2831855 is 2π, one full turn in radians.
        rotation[i] = random.nextFloat() * 6.2831855f
        rotationSpeed[i] = (random.nextFloat() - 0.5f) * 0.7f
        phaseA[i] = random.nextFloat() * 6.2831855f
        phaseB[i] = random.nextFloat() * 6.2831855f
    }

    private fun smooth(edge0: Float, edge1: Float, value: Float): Float {
        // Smoothstep; equal edges degrade to a hard step at edge0.
        if (edge0 == edge1) return if (value < edge0) 0f else 1f
        val t = ((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    companion object {
        const val MAX_PARTICLES = 3600
        const val FLOATS_PER_PARTICLE = 8
        private const val TIME_STEP_LIMIT = 1f / 20f
        private const val TAN_HALF_FOV = 0.4663f // tan(25 deg)
        private const val Z_NEAR = 1.02f
        private const val MIN_DEPTH_SPAN = 2.4f
        private const val MAX_DEPTH_SPAN = 16f
        private const val DEPTH_BUCKETS = 8
    }
}
