package com.example.christmassnow.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.example.christmassnow.data.SettingsRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports the picked image off the main thread, then updates the settings
 * and tells the user whether it worked.
 */
internal suspend fun applyPickedBackground(
    repository: SettingsRepository,
    context: Context,
    uri: Uri
) {
    // Runs on IO; an import failure arrives as false, never as an exception.
    val stored = withContext(Dispatchers.IO) { storeBackground(context, uri) }
    if (stored) {
        // Reset the background framing and bump the version for the new photo.
        repository.update {
            // Settings change only after a successful import; a failure keeps the previous
            // background and framing.
            it.copy(
                backgroundZoom = 1f,
                backgroundPanX = 0f,
                backgroundPanY = 0f,
                backgroundVersion = it.backgroundVersion + 1,
                usesDefaultBackground = false
            )
        }
        // Shown after withContext returns to the caller's dispatcher.
        Toast.makeText(context, "Background image updated", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "That image could not be read. Try another one.", Toast.LENGTH_LONG)
            .show()
    }
}
