/*
 * Checks how the configuration screen and the settings repository handle the snow sliders, the
 * frame-rate chips and Reset settings, and how stored settings are read back. Values round-trip
 * through a new repository, while out-of-range values written straight into the preferences are
 * replaced or clamped on load.
 */
package com.example.christmassnow.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.christmassnow.data.SnowSettings
import com.example.christmassnow.freshSettings
import com.example.christmassnow.launchConfigScreen
import com.example.christmassnow.preview
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ConfigScreenSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun slidersStoreTheirValuesAndReachThePreview() {
        val repository = freshSettings()
        launchConfigScreen { activity ->
            val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            // The values are 0.1, 0.2, … 0.8, a distinct one for each slider.
            val wanted = List(8) { (it + 1) / 10f }
            wanted.forEachIndexed { index, value ->
                sliders[index].performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
            }
            compose.waitForIdle()

            val stored = repository.settings.value
            assertEquals(
                wanted,
                with(stored) { listOf(density, fallSpeed, flakeSize, wind, turbulence, depth, opacity, depthOfField) },
            )
            // The preview must receive exactly the stored settings.
            assertEquals(stored, activity.preview.scene.settings)
        }
    }

    @Test
    fun frameRateChipIsStoredAndShown() {
        val repository = freshSettings()
        // With rates 24, 30 and 60 and a default of 30, this picks 60.
        val rate = SnowSettings.FRAME_RATES.last { it != SnowSettings.default.frameRate }
        launchConfigScreen {
            compose.onNodeWithText("$rate FPS").performScrollTo().performClick()

            assertEquals(rate, repository.settings.value.frameRate)
            // The preview header follows the chosen rate.
            compose.onNodeWithText("LIVE PREVIEW · $rate FPS").assertExists()
        }
    }

    @Test
    fun resetRestoresDefaultsButKeepsTheBackground() {
        val repository = freshSettings()
        repository.update {
            it.copy(density = 0.9f, frameRate = 60, tiltEnabled = true, backgroundZoom = 2f,
                backgroundVersion = 3L, usesDefaultBackground = false)
        }
        launchConfigScreen {
            compose.onNodeWithText("Reset settings").performClick()

            // Zoom and the other settings go back to their defaults, but the stored image's
            // version and the non-default flag are kept.
            assertEquals(
                SnowSettings.default.copy(backgroundVersion = 3L, usesDefaultBackground = false),
                repository.settings.value,
            )
        }
    }

    @Test
    fun storedSettingsAreReadBackAndChecked() {
        val written = SnowSettings.default.copy(density = 0.7f, frameRate = 60, tiltEnabled = true,
            backgroundZoom = 2f, backgroundPanX = -0.5f, backgroundVersion = 4L, usesDefaultBackground = false)
        freshSettings().update { written }
        // A new repository reads the values back from storage.
        assertEquals(written, freshSettings().settings.value)

        // Writes invalid values straight into the preferences that the repository reads.
        ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSharedPreferences("christmas_snow_settings", 0).edit()
            .putInt("frame_rate", 45).putFloat("bg_zoom", 9f)
            .putFloat("bg_pan_x", -3f).putFloat("bg_pan_y", 2f).commit()
        val checked = freshSettings().settings.value
        // 45 is not an offered rate, so the default comes back; zoom 9 is clamped to 5, pans -3
        // and 2 are clamped to -1 and 1, and the valid values written earlier are kept.
        assertEquals(
            written.copy(frameRate = SnowSettings.default.frameRate, backgroundZoom = 5f,
                backgroundPanX = -1f, backgroundPanY = 1f),
            checked,
        )
    }
}
