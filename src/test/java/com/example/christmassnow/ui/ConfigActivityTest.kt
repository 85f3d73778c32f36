/*
 * Launches the real activity and checks that the screen shows its title, frame-rate label and
 * sections. It also checks that the Wallpaper button starts the live-wallpaper chooser preset to
 * this app's service.
 */
package com.example.christmassnow.ui

import android.app.WallpaperManager
import android.content.ComponentName
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.christmassnow.data.SettingsRepository
import com.example.christmassnow.wallpaper.SnowWallpaperService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ConfigActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<ConfigActivity>()

    @Test
    fun showsTheScreenAndOpensTheWallpaperChooser() {
        // The rate is read, not assumed: SettingsRepository.get keeps its first instance across
        // tests, so the rate may not be the default.
        val frameRate = SettingsRepository.get(compose.activity).settings.value.frameRate
        compose.onNodeWithText("Christmas Snow").assertExists()
        compose.onNodeWithText("LIVE PREVIEW · $frameRate FPS").assertExists()
        for (section in listOf("Snow", "Performance", "Background")) {
            compose.onNodeWithText(section).performScrollTo().assertExists()
        }

        compose.onNodeWithText("Wallpaper").performClick()

        // Robolectric records started activities instead of running them, so the intent can be
        // inspected.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
        // The typed overload returns null if the extra is missing or of another class.
        val component = intent.getParcelableExtra(
            WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
            ComponentName::class.java,
        )
        assertEquals(SnowWallpaperService::class.java.name, component?.className)
    }
}
