/*
 * Builds the app's Material theme from the InkakoColors tokens. InkakoTheme first sets
 * InkakoColors.darkMode, so the scheme builders called afterwards read the matching light or dark
 * token values. It then makes the system bars transparent with theme-matched icons, and wraps
 * content in MaterialTheme with the shared shapes and typography.
 */
package com.android.inkako.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

// The UI corner radius family, from 8dp (extraSmall) to 24dp (extraLarge).
private val InkakoShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * Rebuilt on every call, so it reads the current brand and darkMode each time InkakoTheme
 * composes; primaryContainer is brand at 14% alpha.
 */
private fun inkakoLightScheme() = lightColorScheme(
    primary = InkakoColors.brand,
    onPrimary = Color.White,
    primaryContainer = InkakoColors.brand.copy(alpha = 0.14f),
    onPrimaryContainer = InkakoColors.textPrimary,
    secondary = InkakoSage40,
    tertiary = InkakoWarm40,
    background = InkakoColors.background,
    onBackground = InkakoColors.textPrimary,
    surface = InkakoColors.surface,
    onSurface = InkakoColors.textPrimary,
    // The raised tier.
    surfaceVariant = InkakoColors.surfaceRaised,
    onSurfaceVariant = InkakoColors.textSecondary,
    error = InkakoColors.danger,
    outline = InkakoColors.border,
)

/**
 * Same slot mapping as the light scheme, but with a stronger 24% brand tint and the lighter 80
 * tones for secondary and tertiary.
 */
private fun inkakoDarkScheme() = darkColorScheme(
    primary = InkakoColors.brand,
    onPrimary = Color.White,
    primaryContainer = InkakoColors.brand.copy(alpha = 0.24f),
    onPrimaryContainer = InkakoColors.textPrimary,
    secondary = InkakoSage80,
    tertiary = InkakoWarm80,
    background = InkakoColors.background,
    onBackground = InkakoColors.textPrimary,
    surface = InkakoColors.surface,
    onSurface = InkakoColors.textPrimary,
    // The raised tier.
    surfaceVariant = InkakoColors.surfaceRaised,
    onSurfaceVariant = InkakoColors.textSecondary,
    error = InkakoColors.danger,
    outline = InkakoColors.border,
)

/**
 * darkTheme defaults to the system setting; passing it explicitly overrides that for the whole
 * subtree.
 */
@Composable
fun InkakoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Drive the InkakoColors getters and make the system bars transparent, with icons matching the theme.
    InkakoColors.darkMode = darkTheme
    val view = LocalView.current
    // Edit mode (tool previews) skips this block, so the Activity cast and window changes run only
    // on a real device.
    if (!view.isInEditMode) {
        // SideEffect reapplies the window settings after each successful composition, keeping them
        // in step with darkTheme.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = Color.Transparent.toArgb()
            window.navigationBarColor = Color.Transparent.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // Light themes request dark bar icons so they stay visible over the transparent
                // bars.
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    MaterialTheme(
        colorScheme = if (darkTheme) inkakoDarkScheme() else inkakoLightScheme(),
        shapes = InkakoShapes,
        typography = Typography,
        content = content,
    )
}
