/*
 * Fixed ARGB colour constants; the Sage and Warm pairs feed the dark (80) and light (40) Material
 * schemes.
 */
package com.android.inkako.ui.theme

import androidx.compose.ui.graphics.Color

// Inkako palette.
val InkakoMint80 = Color(0xFF84F2E4)
val InkakoSage80 = Color(0xFFB8D8CF)
val InkakoWarm80 = Color(0xFFE9D7B7)

val InkakoMint40 = Color(0xFF25B8A7)
val InkakoSage40 = Color(0xFF55766D)
val InkakoWarm40 = Color(0xFF8F6B2F)
val InkakoViolet40 = Color(0xFF8B5CF6)
