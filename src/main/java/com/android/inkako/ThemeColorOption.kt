/*
 * A theme color choice with a key and a display name.
 */
package com.android.inkako

import androidx.compose.ui.graphics.Color

internal data class ThemeColorOption(
    val key: String,
    val name: String,
    val color: Color,
)
