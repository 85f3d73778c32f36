/*
 * Exercises the screen's background buttons end to end through BackgroundRepository. A photo
 * picked through a faked activity result is refused when unreadable and otherwise stored
 * downsampled, the system wallpaper is imported, and Restore default brings back the built-in
 * scene. Each check reads the stored file, the settings, the latest toast or the preview scene's
 * pending bitmap.
 */
package com.example.christmassnow.ui

import android.app.Activity
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.christmassnow.awaitTrue
import com.example.christmassnow.background.DefaultBackground
import com.example.christmassnow.field
import com.example.christmassnow.freshSettings
import com.example.christmassnow.launchConfigScreen
import com.example.christmassnow.preview
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ConfigScreenBackgroundTest {
    // On a device the screen's coroutines resume on the main thread, where the toasts must be
    // made; the test rule's own dispatcher would resume them on the IO thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * The same file that BackgroundRepository writes in the app's private storage.
     */
    private val stored = File(context.filesDir, "background.png")

    @Test
    fun choosePhotoImportsADownsampledCopyOrRefusesAnUnreadableOne() {
        val repository = freshSettings()
        // A non-default framing shows that a failed import keeps it and a successful one resets
        // it.
        repository.update { it.copy(backgroundZoom = 2f, backgroundPanX = 0.5f, backgroundPanY = -0.5f) }
        val framed = repository.settings.value
        launchConfigScreen { activity ->
            pickPhoto(activity, File(context.cacheDir, "broken.jpg").apply { writeText("not an image") })
            compose.awaitTrue { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("That image could not be read. Try another one.", ShadowToast.getTextOfLatestToast())
            assertEquals(framed, repository.settings.value)
            // The bounds decode of the text file finds no size, so store throws before any file is
            // written.
            assertFalse(stored.exists())

            val photo = File(context.cacheDir, "photo.png")
            photo.outputStream().use {
                Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            pickPhoto(activity, photo)
            // The version bump is the sign that the import on another thread has finished.
            compose.awaitTrue { repository.settings.value.backgroundVersion == 1L }
            assertEquals(
                framed.copy(backgroundZoom = 1f, backgroundPanX = 0f, backgroundPanY = 0f,
                    backgroundVersion = 1L, usesDefaultBackground = false),
                repository.settings.value,
            )
            // 3000 / 2 = 1500 is under 2048, so the sample size stays 1, and the exact scale 2048
            // / 3000 gives 2048 × 1024.
            assertEquals(2048 to 1024, BitmapFactory.decodeFile(stored.path).let { it.width to it.height })
            assertEquals("Background image updated", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun currentWallpaperIsImportedAndDefaultRestored() {
        val repository = freshSettings()
        // Robolectric's WallpaperManager keeps this bitmap as the system wallpaper, which the
        // import then reads.
        WallpaperManager.getInstance(context)
            .setBitmap(Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888), null, true, WallpaperManager.FLAG_SYSTEM)
        launchConfigScreen { activity ->
            val background = { activity.preview.scene.field<Bitmap?>("pendingBackground") }

            compose.onNodeWithText("Use current wallpaper").performScrollTo().performClick()
            compose.awaitTrue { background()?.width == 600 }
            assertEquals(1L, repository.settings.value.backgroundVersion)
            assertFalse(repository.settings.value.usesDefaultBackground)
            // The longest side, 900 px, is under 2048, so the wallpaper is stored at its own size.
            assertEquals(600 to 900, BitmapFactory.decodeFile(stored.path).let { it.width to it.height })
            assertEquals("Current wallpaper imported", ShadowToast.getTextOfLatestToast())

            compose.onNodeWithText("Restore default").performScrollTo().performClick()
            // This checks identity, not equality: the scene must get the shared built-in bitmap.
            compose.awaitTrue { background() === DefaultBackground.get() }
            assertTrue(repository.settings.value.usesDefaultBackground)
        }
    }

    private fun pickPhoto(activity: Activity, file: File) {
        compose.onNodeWithText("Choose photo").performScrollTo().performClick()
        // Choose photo starts a picker for a result, and the test replies with a file URI as if a
        // photo had been picked.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
