/*
 * Listens for gravity sensor events on the main looper, falling back to the accelerometer, and
 * converts each reading from m/s² to units of g. Each reading is rotated into the screen frame
 * with GravityMapping, using the current default-display rotation. The result is eased into the
 * volatile gravityX/gravityY properties, with clamping and a dead zone. start and stop bracket
 * registration, and stop also zeroes both outputs so readers see no tilt while stopped.
 */
package com.example.christmassnow.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import kotlin.math.abs

/**
 * Feeds smoothed, display-rotation-aware gravity into the simulation.
 *
 * Uses TYPE_GRAVITY when available and falls back to TYPE_ACCELEROMETER.
 */
class TiltSensor(context: Context) : SensorEventListener {

    private val manager = context.getSystemService(SensorManager::class.java)
    private val displayManager = context.getSystemService(DisplayManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when the device has neither sensor type; start then does nothing and registered stays
     * false.
     */
    private val sensor = manager.getDefaultSensor(Sensor.TYPE_GRAVITY)
        ?: manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private val mapped = FloatArray(2)
    private var registered = false

    /** Smoothed screen-frame gravity, safe to read from the render thread. */
    @Volatile
    var gravityX = 0f
        private set

    @Volatile
    var gravityY = 0f
        private set

    fun start() {
        if (registered) return
        sensor?.let {
            // registered takes registerListener's boolean result, so a failed registration leaves
            // start free to try again.
            registered = manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME, handler)
        }
    }

    fun stop() {
        if (!registered) return
        manager.unregisterListener(this)
        registered = false
        gravityX = 0f
        gravityY = 0f
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Readings with fewer than three values are dropped before x and y are indexed.
        if (event.values.size < 3) return
        val rotation = displayRotation()
        GravityMapping.deviceToScreenGravity(
            event.values[0] / SensorManager.GRAVITY_EARTH,
            event.values[1] / SensorManager.GRAVITY_EARTH,
            rotation,
            mapped
        )
        // Each event moves 12% of the way toward the target, e.g. from 0 toward 1.0 gives 0.12,
        // then 0.2256.
        gravityX = smooth(gravityX, mapped[0])
        gravityY = smooth(gravityY, mapped[1])

        // Applied after smoothing, so the next event eases from exactly 0 whenever the value fell
        // under 0.04.
        if (abs(gravityX) < DEAD_ZONE) gravityX = 0f
        if (abs(gravityY) < DEAD_ZONE) gravityY = 0f

        // Because && short-circuits, eventCount only advances while debug logging is enabled;
        // every 25th such event is logged.
        if (Log.isLoggable(TAG, Log.DEBUG) && eventCount++ % 25 == 0) {
            Log.d(TAG, "rotation=$rotation gravityX=$gravityX gravityY=$gravityY")
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun displayRotation(): Int {
        return try {
            // A missing display or any exception yields rotation 0, which GravityMapping treats as
            // unrotated.
            displayManager.getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: 0
        } catch (_: Exception) {
            0
        }
    }

    private fun smooth(current: Float, target: Float): Float {
        // Bounds each target to ±1.2 g, so a spike moves the smoothed value by at most 0.144 plus
        // 12% of the gap.
        val clamped = target.coerceIn(-1.2f, 1.2f)
        return current + (clamped - current) * SMOOTHING
    }

    private var eventCount = 0

    private companion object {
        const val TAG = "TiltSensor"
        const val SMOOTHING = 0.12f
        const val DEAD_ZONE = 0.04f
    }
}
