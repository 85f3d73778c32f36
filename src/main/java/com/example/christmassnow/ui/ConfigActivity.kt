/*
 * Hosts the Compose configuration screen with the shared settings repository, and gives it a
 * callback that opens the system live-wallpaper chooser with this app's service preselected.
 */
package com.example.christmassnow.ui

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.christmassnow.data.SettingsRepository
import com.example.christmassnow.wallpaper.SnowWallpaperService

/** The launcher and the wallpaper's settings activity: shows the configuration screen. */
class ConfigActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the screen draw behind the system bars.
        enableEdgeToEdge()
        setContent {
            SnowTheme {
                // SettingsRepository.get keeps one instance, so the screen shares its settings
                // with every other caller of get.
                ConfigScreen(SettingsRepository.get(this), onApplyWallpaper = ::openWallpaperChooser)
            }
        }
    }

    /** Opens the system's live-wallpaper chooser preset to this app's wallpaper. */
    private fun openWallpaperChooser() {
        startActivity(
            Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(this, SnowWallpaperService::class.java),
            )
        )
    }
}
