/*
 * Robolectric tests of the configuration screen's live preview. The first drives the preview's
 * renderer by hand and checks that settings and background reach its scene, the second feeds fake
 * accelerometer events through the tilt switch, and the third runs the snow simulation alone under
 * upward gravity.
 */
package com.example.christmassnow.render

import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.christmassnow.awaitTrue
import com.example.christmassnow.background.DefaultBackground
import com.example.christmassnow.field
import com.example.christmassnow.freshSettings
import com.example.christmassnow.launchConfigScreen
import com.example.christmassnow.preview
import com.example.christmassnow.snow.SnowSimulation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.abs

@RunWith(AndroidJUnit4::class)
class SnowPreviewViewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun rendererDrawsTheSubmittedSettingsAndBackground() {
        val repository = freshSettings()
        launchConfigScreen { activity ->
            val view = activity.preview
            // The screen hands the background to the scene away from the test's flow, so the test
            // waits until it is pending before drawing.
            compose.awaitTrue { view.scene.field<Bitmap?>("pendingBackground") != null }

            // As the view's GL thread calls its renderer.
            view.onSurfaceCreated(null, null)
            view.onSurfaceChanged(null, 640, 480)
            view.onDrawFrame(null)
            // The flake count is 240 plus density times 3360, so density 0.5 gives 240 + 1680 =
            // 1920.
            assertEquals(240 + (repository.settings.value.density * 3360).toInt(), view.scene.simulation.instanceCount)
            // Fresh settings use the default background, so the frame must have uploaded that very
            // bitmap.
            assertSame(DefaultBackground.get(), view.scene.field<Bitmap?>("uploadedBackground"))

            repository.update { it.copy(density = 0f) }
            // Lets the screen pass the new settings to the preview before the next frame.
            compose.waitForIdle()
            view.onDrawFrame(null)
            // Zero density leaves only the 240-flake floor.
            assertEquals(240, view.scene.simulation.instanceCount)
        }
    }

    @Test
    fun accelerometerSwitchSteersTheSnowWithTilt() {
        freshSettings()
        launchConfigScreen { activity ->
            val sensorManager = activity.getSystemService(SensorManager::class.java)
            val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
            // Registers an accelerometer with the shadow manager, so the tilt switch has a sensor
            // to listen to.
            shadowOf(sensorManager).addSensor(accelerometer)
            val simulation = activity.preview.scene.simulation

            // The tilt switch is the only toggleable node, as onNode would fail on more than one.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.waitForIdle()
            // Ten identical readings with rising timestamps; the assertion below expects x = 4.9
            // to become negative gravityX and y = -4.9 to become positive gravityY.
            repeat(10) {
                shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(floatArrayOf(4.9f, -4.9f, 7f)).setTimestamp(it.toLong()).build()
                )
            }
            compose.mainClock.advanceTimeBy(100)
            assertTrue(simulation.gravityX < 0f && simulation.gravityY > 0f)

            // Turning tilt off must reset the preview's gravity to zero.
            compose.onNode(isToggleable()).performClick()
            compose.waitForIdle()
            assertEquals(0f to 0f, simulation.gravityX to simulation.gravityY)
        }
    }

    @Test
    fun upwardTiltKeepsTheSnowOnScreen() {
        // Held upside down with rotation locked: gravity pushes the flakes up the screen.
        val simulation = SnowSimulation().apply { gravityY = 1f }
        // 3600 steps of 1/60 s simulate one minute.
        repeat(60 * 60) { simulation.step(1f / 60f) }
        val count = simulation.fillInstances()
        val data = simulation.instanceData
        // Each flake's record holds y at offset 1 and depth z at offset 2.
        val stride = SnowSimulation.FLOATS_PER_PARTICLE
        // Within the half height tan(25°) · z at each flake's depth.
        val onScreen = (0 until count).count { abs(data[it * stride + 1]) < data[it * stride + 2] * 0.4663f }
        // More than a quarter of the flakes must still be in view.
        assertTrue("$onScreen of $count flakes on screen", onScreen > count / 4)
    }
}
