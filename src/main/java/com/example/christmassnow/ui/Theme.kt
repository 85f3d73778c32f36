/*
 * Defines a fixed dark Material 3 colour scheme and type scale, and SnowTheme wraps content in
 * them so composables read these values through MaterialTheme.
 */
package com.example.christmassnow.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * These public colours also fill slots in the scheme below: NightBackground is the background,
 * CardSurface the surface, IceBlue the primary and FrostWhite the text on backgrounds and
 * surfaces.
 */
val NightBackground = Color(0xFF060E15)

val CardSurface = Color(0xFF0F1C27)

val IceBlue = Color(0xFFA8D8F0)

val FrostWhite = Color(0xFFEAF3FA)

/**
 * Only a dark scheme exists, and SnowTheme always passes it, so the system's light or dark setting
 * does not change the colours.
 */
private val SnowColors: ColorScheme = darkColorScheme(
    primary = IceBlue,
    onPrimary = Color(0xFF04222F),
    secondary = Color(0xFF9CC7A8),
    onSecondary = Color(0xFF06210F),
    tertiary = Color(0xFFE8B4B8),
    background = NightBackground,
    onBackground = FrostWhite,
    surface = CardSurface,
    onSurface = FrostWhite,
    surfaceVariant = Color(0xFF1A2B38),
    outline = Color(0xFF3A5364),
    onSurfaceVariant = Color(0xFFB9CBD8)
)

/**
 * Text styles not set here keep the Material 3 defaults.
 */
private val SnowTypography = Typography(
    headlineSmall = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.2.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.2.sp),
    bodyMedium = TextStyle(fontSize = 14.sp),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium),
    labelSmall = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.sp)
)

@Composable
fun SnowTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = SnowColors,
        typography = SnowTypography,
        content = content
    )
}
