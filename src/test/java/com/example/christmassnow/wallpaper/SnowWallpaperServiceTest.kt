package com.example.christmassnow.wallpaper

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.ImageReader
import android.view.SurfaceHolder
import androidx.test.ext.junit.runners.AndroidJUnit4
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

@RunWith(AndroidJUnit4::class)
class SnowWallpaperServiceTest {

    @Test
    fun engineRendersTheStoredSettingsLiveAndShutsDown() {
        val repository = freshSettings()
        val engine = Robolectric.buildService(SnowWallpaperService::class.java).create().get().onCreateEngine()
        val surface = ImageReader.newInstance(1080, 1920, PixelFormat.RGBA_8888, 2).surface
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
            if (method.name == "getSurface") surface else null
        } as SurfaceHolder

        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920)
        engine.onVisibilityChanged(true)
        val thread: WallpaperRenderThread = engine.field("renderThread")
        val scene: SnowScene = thread.field("scene")

        awaitFlakes(scene, 240 + (repository.settings.value.density * 3360).toInt())
        assertEquals(repository.settings.value, scene.settings)
        assertSame(DefaultBackground.get(), scene.field<Bitmap?>("uploadedBackground"))

        repository.update { it.copy(density = 1f) }
        awaitFlakes(scene, 3600)

        engine.onSurfaceDestroyed(holder)
        assertFalse(thread.isAlive)
        engine.onDestroy()
    }

    private fun awaitFlakes(scene: SnowScene, count: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        while (scene.simulation.instanceCount != count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(count, scene.simulation.instanceCount)
    }
}
