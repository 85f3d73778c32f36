/*
 * Keeps one process-wide SnowSettings value in a StateFlow and mirrors it into SharedPreferences.
 * At construction the stored values are read, with some of them clamped or validated. After that,
 * update() and reset() change the flow and write every key back under the same lock, so a flow
 * emission and its write happen together.
 */
package com.example.christmassnow.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single source of truth for [SnowSettings]. Persists every value to SharedPreferences on
 * each change and exposes the current state as a [StateFlow].
 */
class SettingsRepository private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * read() needs prefs, so this declaration must stay below prefs or construction would fail.
     */
    private val _settings = MutableStateFlow(read())
    val settings: StateFlow<SnowSettings> = _settings.asStateFlow()

    /**
     * The transform runs inside the lock, so updates made at the same time apply one after the
     * other. A result equal to the current value is dropped without emitting or writing to disk.
     */
    fun update(transform: (SnowSettings) -> SnowSettings) {
        synchronized(this) {
            val next = transform(_settings.value)
            if (next != _settings.value) {
                _settings.value = next
                write(next)
            }
        }
    }

    /** Restore the recommended defaults but keep the user's chosen background image. */
    fun reset() {
        synchronized(this) {
            val current = _settings.value
            // Writes even when nothing differs, unlike update().
            val next = SnowSettings.default.copy(
                backgroundVersion = current.backgroundVersion,
                usesDefaultBackground = current.usesDefaultBackground,
            )
            _settings.value = next
            write(next)
        }
    }

    /**
     * Missing keys fall back to the defaults. Zoom is clamped to 1–5 and pan to −1..1, and a frame
     * rate outside FRAME_RATES reverts to the default. The other floats are taken as they are
     * stored.
     */
    private fun read(): SnowSettings {
        val d = SnowSettings.default
        return SnowSettings(
            density = prefs.getFloat(KEY_DENSITY, d.density),
            fallSpeed = prefs.getFloat(KEY_FALL_SPEED, d.fallSpeed),
            flakeSize = prefs.getFloat(KEY_FLAKE_SIZE, d.flakeSize),
            wind = prefs.getFloat(KEY_WIND, d.wind),
            turbulence = prefs.getFloat(KEY_TURBULENCE, d.turbulence),
            depth = prefs.getFloat(KEY_DEPTH, d.depth),
            opacity = prefs.getFloat(KEY_OPACITY, d.opacity),
            depthOfField = prefs.getFloat(KEY_DOF, d.depthOfField),
            frameRate = prefs.getInt(KEY_FRAME_RATE, d.frameRate)
                .takeIf { it in SnowSettings.FRAME_RATES } ?: d.frameRate,
            tiltEnabled = prefs.getBoolean(KEY_TILT, d.tiltEnabled),
            backgroundZoom = prefs.getFloat(KEY_BG_ZOOM, d.backgroundZoom)
                .coerceIn(1f, 5f),
            backgroundPanX = prefs.getFloat(KEY_BG_PAN_X, d.backgroundPanX)
                .coerceIn(-1f, 1f),
            backgroundPanY = prefs.getFloat(KEY_BG_PAN_Y, d.backgroundPanY)
                .coerceIn(-1f, 1f),
            backgroundVersion = prefs.getLong(KEY_BG_VERSION, d.backgroundVersion),
            usesDefaultBackground = prefs.getBoolean(KEY_BG_DEFAULT, d.usesDefaultBackground),
        )
    }

    /**
     * apply() updates the in-memory preferences at once and commits to disk in the background.
     * Every key is written each time, not only the ones that changed.
     */
    private fun write(s: SnowSettings) {
        prefs.edit()
            .putFloat(KEY_DENSITY, s.density)
            .putFloat(KEY_FALL_SPEED, s.fallSpeed)
            .putFloat(KEY_FLAKE_SIZE, s.flakeSize)
            .putFloat(KEY_WIND, s.wind)
            .putFloat(KEY_TURBULENCE, s.turbulence)
            .putFloat(KEY_DEPTH, s.depth)
            .putFloat(KEY_OPACITY, s.opacity)
            .putFloat(KEY_DOF, s.depthOfField)
            .putInt(KEY_FRAME_RATE, s.frameRate)
            .putBoolean(KEY_TILT, s.tiltEnabled)
            .putFloat(KEY_BG_ZOOM, s.backgroundZoom)
            .putFloat(KEY_BG_PAN_X, s.backgroundPanX)
            .putFloat(KEY_BG_PAN_Y, s.backgroundPanY)
            .putLong(KEY_BG_VERSION, s.backgroundVersion)
            .putBoolean(KEY_BG_DEFAULT, s.usesDefaultBackground)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "christmas_snow_settings"

        private const val KEY_DENSITY = "density"
        private const val KEY_FALL_SPEED = "fall_speed"
        private const val KEY_FLAKE_SIZE = "flake_size"
        private const val KEY_WIND = "wind"
        private const val KEY_TURBULENCE = "turbulence"
        private const val KEY_DEPTH = "depth"
        private const val KEY_OPACITY = "opacity"
        private const val KEY_DOF = "depth_of_field"
        private const val KEY_FRAME_RATE = "frame_rate"
        private const val KEY_TILT = "tilt"
        private const val KEY_BG_ZOOM = "bg_zoom"
        private const val KEY_BG_PAN_X = "bg_pan_x"
        private const val KEY_BG_PAN_Y = "bg_pan_y"
        private const val KEY_BG_VERSION = "bg_version"
        private const val KEY_BG_DEFAULT = "bg_is_default"

        @Volatile
        private var instance: SettingsRepository? = null

        fun get(context: Context): SettingsRepository =
            instance ?: synchronized(this) {
                // Uses the application context so the singleton does not hold on to an Activity.
                instance ?: SettingsRepository(context.applicationContext).also { instance = it }
            }
    }
}
