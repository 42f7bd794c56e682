package com.android.inkako.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Theme-aware colour tokens. Each getter resolves to its light or dark value depending on
 * [darkMode].
 */
object InkakoColors {
    // The page floor.
    val background: Color get() = Color(if (darkMode) 0xFF101513 else 0xFFF6F8F7)
    // The elevated-panel tier.
    val surface: Color get() = if (darkMode) Color(0xFF171D1A) else Color(0xFFFFFFFF)
    // The raised tier above the panels.
    val surfaceRaised: Color get() = Color(if (darkMode) 0xFF1D2421 else 0xFFFAFCFB)
    // Paper tone for the on-screen canvas.
    val screenPaper: Color get() = Color(if (darkMode) 0xFF202824 else 0xFFF2F4EF)
    // The ink accent.
    val ink: Color get() = Color(if (darkMode) 0xFFE6ECE9 else 0xFF2B3330)

    // Neutral text and border scale.
    val textPrimary: Color get() = Color(if (darkMode) 0xFFF0F5F2 else 0xFF17201D)
    /**
     * Each getter builds its Color on every read. darkMode is snapshot state, so any composable
     * that reads one of these recomposes when the theme flips.
     */
    val textSecondary: Color get() = Color(if (darkMode) 0xFFB7C2BD else 0xFF66736F)
    val textMuted: Color get() = Color(if (darkMode) 0xFF85918C else 0xFF96A19D)
    val border: Color get() = Color(if (darkMode) 0xFF2D3833 else 0xFFE2E8E5)

    // The brand hue — violet by default, but can be changed at runtime. The whole UI reads this
    // off InkakoColors.brand.
    var brand by mutableStateOf(InkakoViolet40)

    // Theme switch for the colour getters above. Set by [InkakoTheme]; defaults to light.
    internal var darkMode by mutableStateOf(false)

    // Semantic.
    val success: Color get() = Color(if (darkMode) 0xFF5DD69C else 0xFF16865A)
    /**
     * These are not cached, like every getter here. A read after darkMode changes always returns
     * the current tier's value.
     */
    val warning: Color get() = Color(if (darkMode) 0xFFF0B65D else 0xFFB66B10)
    val danger: Color get() = Color(if (darkMode) 0xFFF27878 else 0xFFC23F3F)
}
