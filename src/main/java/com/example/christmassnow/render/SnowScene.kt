/*
 * Draws one wallpaper frame on the GL thread in two passes: a full-screen textured quad for the
 * background art, then one instanced quad per live snowflake, fed from the particle simulation's
 * instance array. Host-thread setters only write volatile fields, and drawFrame reads them on each
 * frame. drawFrame builds the programs, buffers, vertex arrays and texture whenever glReady is
 * false, and uploads the pending bitmap when its identity changes. It then steps the simulation,
 * recomputes the background UV rect and draws. drawFrame does nothing until onSurfaceChanged has
 * supplied a positive size, and invalidateGl or release make the next frame rebuild every GL
 * object.
 */
package com.example.christmassnow.render

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import com.example.christmassnow.background.BackgroundFraming
import com.example.christmassnow.data.SnowSettings
import com.example.christmassnow.snow.SnowSimulation
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Owns the GL programs, buffers and texture that draw the background and the snowflakes for one
 * wallpaper surface.
 *
 * GL resources are created lazily inside [drawFrame]. Background, parallax and [settings] values set
 * from other threads are published through `@Volatile` fields.
 *
 * Draw order is background first, then snowflakes.
 */
class SnowScene {

    /** The particle system backing this surface. */
    val simulation = SnowSimulation()

    /**
     * Can be written from any thread. The setter forwards the value to the simulation straight
     * away, and drawFrame pushes the current value again on every frame, so the simulation also
     * receives it on the renderer thread.
     */
    @Volatile
    var settings: SnowSettings = SnowSettings.default
        set(updated) {
            field = updated
            simulation.setSettings(updated)
        }

    // --- Cross-thread inputs -------------------------------------------------------------------

    @Volatile
    private var pendingBackground: Bitmap? = null

    @Volatile
    private var parallaxOffset = 0.5f

    /**
     * Clamped to 0..1 by setParallax, then handed to BackgroundFraming with the offset.
     */
    @Volatile
    private var parallaxWidthFraction = 0f

    // --- Renderer-thread state -----------------------------------------------------------------

    private var surfaceWidth = 0
    private var surfaceHeight = 0
    /**
     * Perspective matrix filled by onSurfaceChanged and uploaded by drawSnow; drawFrame returns
     * early until a size is set, so the all-zero initial matrix is never drawn with.
     */
    private val projection = FloatArray(16)
    /**
     * Centre u, centre v, width and height in texture space, as the background vertex shader reads
     * them. The reset value (0.5, 0.5, 1, 1) maps the screen corners onto the whole texture.
     */
    private val uvRect = FloatArray(4) { 0.5f }

    private var snowProgram = 0
    private var backgroundProgram = 0
    private var snowVao = 0
    private var backgroundVao = 0
    private var cornerBuffer = 0
    private var instanceBuffer = 0
    private var backgroundQuadBuffer = 0
    private var backgroundTexture = 0

    /**
     * -1 until buildGl queries the linked programs.
     */
    private var projectionUniform = -1
    private var uvRectUniform = -1
    private var backgroundTextureUniform = -1

    /**
     * Compared by reference with pendingBackground to detect a new bitmap; cleared whenever the
     * texture is rebuilt or dropped so the same bitmap is uploaded again.
     */
    private var uploadedBackground: Bitmap? = null
    /**
     * Kept at least 1 by uploadBackground before it is passed to BackgroundFraming.
     */
    private var backgroundWidth = 1
    private var backgroundHeight = 1
    /**
     * Gates both updateUvRect and drawBackground: the background is drawn only after a bitmap has
     * reached the current texture.
     */
    private var backgroundDimensionsKnown = false

    /**
     * Direct, native-order staging buffer that glBufferSubData reads the live instance floats
     * from; sized to match the GL instance buffer.
     */
    private var instanceUpload: FloatBuffer? = null
    private var glReady = false

    // --- Host-thread inputs ----------------------------------------------------------------------

    fun setBackground(bitmap: Bitmap?) {
        // Only stores the reference; the texture upload happens later on the renderer thread in
        // drawFrame.
        pendingBackground = bitmap
    }

    fun setParallax(xOffset: Float, widthFraction: Float) {
        parallaxOffset = xOffset
        parallaxWidthFraction = widthFraction.coerceIn(0f, 1f)
    }

    /** Feeds device tilt into the simulation as gravity. */
    fun setTilt(gravityX: Float, gravityY: Float) {
        simulation.gravityX = gravityX
        simulation.gravityY = gravityY
    }

    // --- Renderer-thread entry points ------------------------------------------------------------

    fun onSurfaceChanged(width: Int, height: Int) {
        // Zero or negative sizes are ignored, keeping the previous size and projection.
        if (width <= 0 || height <= 0) return
        surfaceWidth = width
        surfaceHeight = height
        GLES30.glViewport(0, 0, width, height)
        val aspect = width.toFloat() / height
        // Vertical field of view of FOV_DEGREES, near plane 0.1, far plane 100; for example a
        // 1080×2340 surface gives an aspect of about 0.46.
        Matrix.perspectiveM(projection, 0, FOV_DEGREES, aspect, 0.1f, 100f)
        simulation.setAspect(aspect)
    }

    /** Marks the GL objects as lost so they are rebuilt on the next frame. */
    fun invalidateGl() {
        // Deletes nothing: buildGl overwrites the stored names on the next frame.
        glReady = false
        uploadedBackground = null
        backgroundDimensionsKnown = false
    }

    fun drawFrame(deltaSeconds: Float) {
        // drawFrame stays idle until onSurfaceChanged has run with a positive size.
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return
        if (!glReady) {
            try {
                buildGl()
            } catch (error: Exception) {
                Log.e(TAG, "Could not initialise GL resources", error)
                // Deletes whatever buildGl created before failing; glReady stays false, so the
                // next frame tries the whole build again.
                releaseGl()
                return
            }
            if (!glReady) return
        }

        // pendingBackground is never cleared after an upload, so after invalidateGl nulls
        // uploadedBackground, the same bitmap is uploaded into the new texture.
        pendingBackground?.let { bitmap ->
            if (bitmap !== uploadedBackground) uploadBackground(bitmap)
        }

        simulation.setSettings(settings)
        simulation.step(deltaSeconds)
        // The returned count is how many particles were written at the start of
        // simulation.instanceData; drawSnow uploads and draws only that prefix.
        val liveCount = simulation.fillInstances()
        // Computed after the upload above so that a newly arrived bitmap's size is used in this
        // same frame.
        updateUvRect()

        GLES30.glViewport(0, 0, surfaceWidth, surfaceHeight)
        GLES30.glClearColor(0.02f, 0.03f, 0.06f, 1f)
        // This clear colour is all that shows behind the snow until a background has been
        // uploaded.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)

        drawBackground()
        drawSnow(liveCount)
    }

    fun release() = releaseGl()

    // --- Pipeline construction -------------------------------------------------------------------

    private fun buildGl() {
        snowProgram = GlUtil.linkProgram(VERTEX_SHADER_SNOW, FRAGMENT_SHADER_SNOW)
        projectionUniform = GLES30.glGetUniformLocation(snowProgram, "uProjection")

        backgroundProgram = GlUtil.linkProgram(VERTEX_SHADER_BACKGROUND, FRAGMENT_SHADER_BACKGROUND)
        uvRectUniform = GLES30.glGetUniformLocation(backgroundProgram, "uUvRect")
        backgroundTextureUniform = GLES30.glGetUniformLocation(backgroundProgram, "uTexture")

        // The three buffers are created in one call and deleted together by releaseGl.
        val buffers = IntArray(3)
        GLES30.glGenBuffers(3, buffers, 0)
        cornerBuffer = buffers[0]
        instanceBuffer = buffers[1]
        backgroundQuadBuffer = buffers[2]

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, cornerBuffer)
        // A unit square centred on the origin, listed in triangle-strip order so that four
        // vertices form two triangles; the snow shader rotates and scales each corner.
        GLES30.glBufferData(
            GLES30.GL_ARRAY_BUFFER,
            8 * Float.SIZE_BYTES,
            FloatBuffer.wrap(floatArrayOf(-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f)),
            GLES30.GL_STATIC_DRAW,
        )

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instanceBuffer)
        // Storage is allocated once and left unfilled. drawSnow writes liveCount ×
        // FLOATS_PER_PARTICLE × 4 bytes into it, so that product must stay within these 115200
        // bytes, the same size as instanceUpload.
        GLES30.glBufferData(
            GLES30.GL_ARRAY_BUFFER,
            115200,
            null,
            GLES30.GL_DYNAMIC_DRAW,
        )

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, backgroundQuadBuffer)
        // Covers the whole screen in normalized device coordinates; the background shader passes
        // these positions through unchanged.
        GLES30.glBufferData(
            GLES30.GL_ARRAY_BUFFER,
            8 * Float.SIZE_BYTES,
            FloatBuffer.wrap(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)),
            GLES30.GL_STATIC_DRAW,
        )
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)

        val vaos = IntArray(2)
        GLES30.glGenVertexArrays(2, vaos, 0)
        snowVao = vaos[0]
        backgroundVao = vaos[1]

        // Snowflake quad — plus per-instance position+size (divisor 1) and packed attributes (divisor 1).
        GLES30.glBindVertexArray(snowVao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, cornerBuffer)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 2 * Float.SIZE_BYTES, 0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instanceBuffer)

        // Attribute 1 takes the first four floats of each particle (x, y, depth, size) and
        // attribute 2 the next four (rotation, alpha, softness and a fourth value the shader
        // ignores). Divisor 1 advances both once per instance rather than per corner.
        val stride = SnowSimulation.FLOATS_PER_PARTICLE * Float.SIZE_BYTES
        GLES30.glEnableVertexAttribArray(1)
        GLES30.glVertexAttribPointer(1, 4, GLES30.GL_FLOAT, false, stride, 0)
        GLES30.glVertexAttribDivisor(1, 1)
        GLES30.glEnableVertexAttribArray(2)
        GLES30.glVertexAttribPointer(2, 4, GLES30.GL_FLOAT, false, stride, 4 * Float.SIZE_BYTES)
        GLES30.glVertexAttribDivisor(2, 1)

        // Background quad.
        GLES30.glBindVertexArray(backgroundVao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, backgroundQuadBuffer)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 2 * Float.SIZE_BYTES, 0)
        GLES30.glBindVertexArray(0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)

        val textures = IntArray(1)
        GLES30.glGenTextures(1, textures, 0)
        backgroundTexture = textures[0]
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, backgroundTexture)
        // The trilinear minifying filter needs mipmaps, which uploadBackground regenerates after
        // every upload.
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR_MIPMAP_LINEAR,
        )
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        // The art is panned and framed, so it must not tile at its edges.
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE,
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE,
        )
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        uploadedBackground = null

        // Must be direct for GL to read it, and matches the 115200-byte GL buffer so that any
        // prefix fitting one also fits the other.
        instanceUpload = ByteBuffer
            .allocateDirect(115200)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

        // The new texture is empty, so the background is hidden until uploadBackground fills it.
        backgroundDimensionsKnown = false
        glReady = true
        GlUtil.checkError("Scene setup")
    }

    private fun uploadBackground(bitmap: Bitmap) {
        // Clearing pendingBackground stops the check from repeating on every frame; any texture
        // uploaded earlier keeps being drawn.
        if (bitmap.isRecycled) {
            // Never upload a recycled bitmap; drop it instead.
            pendingBackground = null
            return
        }

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, backgroundTexture)
        // Takes the format from the bitmap and reallocates level 0; the bitmap's top row lands at
        // t = 0, which the background shader's flipped v relies on.
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)

        uploadedBackground = bitmap
        backgroundWidth = bitmap.width.coerceAtLeast(1)
        backgroundHeight = bitmap.height.coerceAtLeast(1)
        backgroundDimensionsKnown = true
        GlUtil.checkError("Background upload")
    }

    private fun updateUvRect() {
        if (!backgroundDimensionsKnown) {
            // No art yet: reset to the full, centred rect.
            uvRect[0] = 0.5f
            uvRect[1] = 0.5f
            uvRect[2] = 1f
            uvRect[3] = 1f
            return
        }
        // Writes centre and extent into uvRect in place, using the current settings, the art and
        // surface sizes, and the parallax inputs.
        BackgroundFraming.uvRect(
            surfaceWidth,
            surfaceHeight,
            backgroundWidth,
            backgroundHeight,
            settings.backgroundZoom,
            settings.backgroundPanX,
            settings.backgroundPanY,
            parallaxOffset,
            parallaxWidthFraction,
            uvRect,
        )
    }

    // --- Rendering -------------------------------------------------------------------------------

    private fun drawBackground() {
        // Without art, nothing is drawn and the clear colour shows through.
        if (!backgroundDimensionsKnown) return

        // The background is opaque and drawn first, so blending and depth testing would only cost
        // time here.
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)

        GLES30.glUseProgram(backgroundProgram)
        GLES30.glBindVertexArray(backgroundVao)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, backgroundTexture)
        GLES30.glUniform1i(backgroundTextureUniform, 0)
        GLES30.glUniform4f(uvRectUniform, uvRect[0], uvRect[1], uvRect[2], uvRect[3])
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        GLES30.glBindVertexArray(0)
    }

    private fun drawSnow(liveCount: Int) {
        if (liveCount <= 0) return

        val upload = instanceUpload ?: return
        val floats = liveCount * SnowSimulation.FLOATS_PER_PARTICLE
        // clear resets position and limit; after put, position and limit are set so GL reads
        // exactly the live floats from index 0.
        upload.clear()
        upload.put(simulation.instanceData, 0, floats)
        upload.position(0)
        upload.limit(floats)

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instanceBuffer)
        // Replaces only the live prefix without reallocating the buffer; data from earlier frames
        // past that prefix is never drawn.
        GLES30.glBufferSubData(
            GLES30.GL_ARRAY_BUFFER,
            0,
            floats * Float.SIZE_BYTES,
            upload,
        )

        GLES30.glUseProgram(snowProgram)
        GLES30.glUniformMatrix4fv(projectionUniform, 1, false, projection, 0)

        // The fragment shader outputs premultiplied alpha.
        GLES30.glEnable(GLES30.GL_BLEND)
        // With premultiplied colour, the result is src + dst × (1 − srcAlpha) for both colour and
        // alpha.
        GLES30.glBlendFuncSeparate(
            GLES30.GL_ONE,
            GLES30.GL_ONE_MINUS_SRC_ALPHA,
            GLES30.GL_ONE,
            GLES30.GL_ONE_MINUS_SRC_ALPHA,
        )
        // Flakes are not depth-sorted or tested; each one is blended over whatever was drawn
        // before it.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)

        GLES30.glBindVertexArray(snowVao)
        GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLE_STRIP, 0, 4, liveCount)
        GLES30.glBindVertexArray(0)
        // Blending is turned off again so the next frame's background pass starts from the state
        // it expects.
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
    }

    private fun releaseGl() {
        if (snowProgram != 0) GLES30.glDeleteProgram(snowProgram)
        if (backgroundProgram != 0) GLES30.glDeleteProgram(backgroundProgram)
        if (snowVao != 0) GLES30.glDeleteVertexArrays(1, intArrayOf(snowVao), 0)
        if (backgroundVao != 0) GLES30.glDeleteVertexArrays(1, intArrayOf(backgroundVao), 0)
        // All three names are deleted in one call; a zero name in the array is ignored by GL.
        if (cornerBuffer != 0 || instanceBuffer != 0 || backgroundQuadBuffer != 0) {
            GLES30.glDeleteBuffers(3, intArrayOf(cornerBuffer, instanceBuffer, backgroundQuadBuffer), 0)
        }
        if (backgroundTexture != 0) GLES30.glDeleteTextures(1, intArrayOf(backgroundTexture), 0)

        snowProgram = 0
        backgroundProgram = 0
        snowVao = 0
        backgroundVao = 0
        cornerBuffer = 0
        instanceBuffer = 0
        backgroundQuadBuffer = 0
        backgroundTexture = 0
        // After release, the next drawFrame finds glReady false and rebuilds everything.
        uploadedBackground = null
        backgroundDimensionsKnown = false
        glReady = false
    }

    companion object {
        private const val TAG = "SnowScene"

        private const val FOV_DEGREES = 50f

        /**
         * Rotates each corner by the instance angle and negates depth so the camera, which looks
         * down −Z, sees the flake. The rotated corner is added in clip space, scaled by the
         * projection's x and y factors and the size, before the divide by w, so flakes further
         * away come out smaller. vCoord runs from −1 to 1 across the quad.
         */
        private const val VERTEX_SHADER_SNOW = """#version 300 es
layout(location = 0) in vec2 aCorner;
layout(location = 1) in vec4 aPositionSize;
layout(location = 2) in vec4 aRotationAlphaSoftness;

uniform mat4 uProjection;

out vec2 vCoord;
out float vAlpha;
out float vSoftness;

void main() {
    float angle = aRotationAlphaSoftness.x;
    float c = cos(angle);
    float s = sin(angle);
    vec2 rotated = vec2(aCorner.x * c - aCorner.y * s, aCorner.x * s + aCorner.y * c);
    // The camera looks down -Z, so positive simulation depth becomes -Z here.
    // Without this the projection would produce a negative W and clip every flake.
    vec4 clip = uProjection * vec4(aPositionSize.x, aPositionSize.y, -aPositionSize.z, 1.0);
    vec2 scale = vec2(uProjection[0][0], uProjection[1][1]);
    // A faintly elongated sprite makes each flake's rotation visible.
    clip.xy += rotated * vec2(1.10, 0.92) * scale * aPositionSize.w;
    gl_Position = clip;
    vCoord = aCorner * 2.0;
    vAlpha = aRotationAlphaSoftness.y;
    vSoftness = aRotationAlphaSoftness.z;
}"""

        /**
         * Discards pixels outside a unit circle and fades from a core radius to the rim; higher
         * softness widens the fade and tints the flake bluer. For example, softness 0 at distance
         * 0.5 gives core 0.72 and shape 1, times 0.86 + 0.14 × 0.75 ≈ 0.965. Colour is multiplied
         * by alpha before output.
         */
        private const val FRAGMENT_SHADER_SNOW = """#version 300 es
precision highp float;

in vec2 vCoord;
in float vAlpha;
in float vSoftness;

out vec4 fragColor;

void main() {
    float distanceFromCentre = length(vCoord);
    if (distanceFromCentre > 1.0) {
        discard;
    }
    float core = mix(0.72, 0.06, vSoftness);
    float shape = 1.0 - smoothstep(core, 1.0, distanceFromCentre);
    shape = pow(shape, mix(1.75, 0.75, vSoftness));
    shape *= 0.86 + 0.14 * (1.0 - distanceFromCentre * distanceFromCentre);
    float alpha = shape * vAlpha;
    vec3 colour = mix(vec3(0.80, 0.88, 1.00), vec3(1.0, 0.995, 0.97), 1.0 - vSoftness * 0.8);
    fragColor = vec4(colour * alpha, alpha);
}"""

        /**
         * v is flipped so the screen's top edge samples the bitmap's top row. For example, with
         * rect (0.5, 0.5, 1, 1), corner (−1, 1) gives uv (0, 0) and corner (1, −1) gives uv (1,
         * 1).
         */
        private const val VERTEX_SHADER_BACKGROUND = """#version 300 es
layout(location = 0) in vec2 aPosition;

uniform vec4 uUvRect;

out vec2 vUv;

void main() {
    vUv = vec2(
        uUvRect.x + aPosition.x * 0.5 * uUvRect.z,
        uUvRect.y - aPosition.y * 0.5 * uUvRect.w
    );
    gl_Position = vec4(aPosition, 0.0, 1.0);
}"""

        /**
         * Alpha is forced to 1 so the background stays opaque whatever the bitmap's alpha channel
         * holds.
         */
        private const val FRAGMENT_SHADER_BACKGROUND = """#version 300 es
precision highp float;

uniform sampler2D uTexture;

in vec2 vUv;
out vec4 fragColor;

void main() {
    fragColor = vec4(texture(uTexture, vUv).rgb, 1.0);
}"""
    }
}
