/*
 * Drives a live wallpaper engine through its lifecycle under Robolectric, using an ImageReader
 * surface behind a proxy SurfaceHolder. It then reads the private render thread and scene by
 * reflection to check that stored settings, later setting changes and accelerometer tilt reach the
 * running simulation. The callbacks run in lifecycle order: create, surface created, surface
 * changed, then visible, and teardown destroys the surface before the engine.
 */
package com.example.christmassnow.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.ImageReader
import android.view.SurfaceHolder
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.christmassnow.awaitTrue
import com.example.christmassnow.background.DefaultBackground
import com.example.christmassnow.field
import com.example.christmassnow.freshSettings
import com.example.christmassnow.render.SnowScene
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
class SnowWallpaperServiceTest {

    @Test
    fun engineRendersTheStoredSettingsLiveAndShutsDown() {
        val repository = freshSettings()
        val sensorManager = ApplicationProvider.getApplicationContext<Context>().getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The accelerometer is registered with the shadow manager before the service and engine
        // are created.
        shadowOf(sensorManager).addSensor(accelerometer)
        val engine = Robolectric.buildService(SnowWallpaperService::class.java).create().get().onCreateEngine()
        val surface = ImageReader.newInstance(1080, 1920, PixelFormat.RGBA_8888, 2).surface
        // Only getSurface answers with a value; every other holder method invoked through the
        // proxy yields null.
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
            if (method.name == "getSurface") surface else null
        } as SurfaceHolder

        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920)
        engine.onVisibilityChanged(true)
        val thread: WallpaperRenderThread = engine.field("renderThread")
        val scene: SnowScene = thread.field("scene")

        // The instance count is 240 plus density times 3360, truncated, so a density of 0.5 would
        // give 240 + 1680 = 1920.
        awaitTrue { scene.simulation.instanceCount == 240 + (repository.settings.value.density * 3360).toInt() }
        assertEquals(repository.settings.value, scene.settings)
        assertSame(DefaultBackground.get(), scene.field<Bitmap?>("uploadedBackground"))

        repository.update { it.copy(density = 1f, tiltEnabled = true) }
        // With density 1 the same formula gives 240 + 3360 = 3600.
        awaitTrue { scene.simulation.instanceCount == 3600 }
        val tilt = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(4.9f, 0f, 8.5f))
        // A positive x reading of 4.9 is expected to drive gravityX below zero.
        awaitTrue({ shadowOf(sensorManager).sendSensorEventToListeners(tilt.build()) }) { scene.simulation.gravityX < 0f }
        repository.update { it.copy(tiltEnabled = false) }
        // Turning tilt off must reset gravityX to exactly zero, not merely stop updating it.
        awaitTrue { scene.simulation.gravityX == 0f }

        engine.onSurfaceDestroyed(holder)
        // The render thread has already ended by the time onSurfaceDestroyed returns.
        assertFalse(thread.isAlive)
        engine.onDestroy()
    }
}
