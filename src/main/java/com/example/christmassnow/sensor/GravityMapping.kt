package com.example.christmassnow.sensor

/**
 * Maps a device-frame gravity reading into the screen frame used by the snow simulation,
 * taking the current display rotation into account.
 */
object GravityMapping {

    // Display.getRotation() values.
    const val ROTATION_0 = 0
    const val ROTATION_90 = 1
    const val ROTATION_180 = 2
    const val ROTATION_270 = 3

    /**
     * @param deviceX sensor x in units of g (device frame)
     * @param deviceY sensor y in units of g (device frame)
     * @param rotation result of Display.getRotation()
     * @param out receives the screen-frame gravity [gx, gy]
     */
    fun deviceToScreenGravity(deviceX: Float, deviceY: Float, rotation: Int, out: FloatArray) {
        val ax: Float
        val ay: Float
        // Any rotation other than 1, 2 or 3, including out-of-range values, is treated as
        // ROTATION_0.
        when (rotation) {
            ROTATION_90 -> {
                // Device +y maps to the screen's left.
                ax = -deviceY
                ay = deviceX
            }
            ROTATION_180 -> {
                ax = -deviceX
                ay = -deviceY
            }
            ROTATION_270 -> {
                // Device +y maps to the screen's right.
                ax = deviceY
                ay = -deviceX
            }
            else -> {
                ax = deviceX
                ay = deviceY
            }
        }
        // Negate the rotated reading to get the screen-frame gravity vector.
        out[0] = -ax
        out[1] = -ay
    }
}
