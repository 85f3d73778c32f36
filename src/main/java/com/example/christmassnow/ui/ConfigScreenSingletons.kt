/*
 * Holds a configuration screen's button labels as RowScope composable lambdas of fixed text,
 * stored in an object so each label is one lambda instance created once.
 */
package com.example.christmassnow.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ConfigScreenSingletons {
    /**
     * The only label here that sets a font weight, so its text renders semi-bold.
     */
    val applyWallpaperLabel: @Composable RowScope.() -> Unit = {
        Text("Apply wallpaper", fontWeight = FontWeight.SemiBold)
    }

    val choosePhotoLabel: @Composable RowScope.() -> Unit = { Text("Choose photo") }

    val builtInWinterSceneLabel: @Composable RowScope.() -> Unit = { Text("Use built-in winter scene") }

    val positionAndCropLabel: @Composable RowScope.() -> Unit = { Text("Position & crop") }

    val defaultsLabel: @Composable RowScope.() -> Unit = { Text("Defaults") }
}
