package com.example.christmassnow.data

/**
 * Every user setting that the configuration screen, the preview and the wallpaper share. The
 * snow sliders run 0..1; zoom and pan frame the background as the crop dialog reports them.
 */
data class SnowSettings(
    val density: Float = 0.5f,
    val fallSpeed: Float = 0.4f,
    val flakeSize: Float = 0.45f,
    val wind: Float = 0.3f,
    val turbulence: Float = 0.35f,
    val depth: Float = 0.5f,
    val opacity: Float = 0.85f,
    val depthOfField: Float = 0.4f,
    val frameRate: Int = 30,
    val tiltEnabled: Boolean = false,
    val backgroundZoom: Float = 1f,
    val backgroundPanX: Float = 0f,
    val backgroundPanY: Float = 0f,
    val backgroundVersion: Long = 0L,
    val usesDefaultBackground: Boolean = true,
) {
    companion object {
        /** The recommended defaults. */
        val default = SnowSettings()

        /** The rates that the Performance chips offer. */
        val FRAME_RATES = listOf(24, 30, 60)
    }
}
