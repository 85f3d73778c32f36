/*
 * Keeps a background crop dialog's three button labels as RowScope composable lambdas, each
 * showing fixed text, held once in an object rather than rebuilt per use.
 */
package com.example.christmassnow.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BackgroundCropDialogSingletons {
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val useFramingLabel: @Composable RowScope.() -> Unit = { Text("Use this framing") }

    val resetFramingLabel: @Composable RowScope.() -> Unit = { Text("Reset framing") }
}
