/*
 * Card display data, with its color as both Compose Color and Android int.
 */
package com.android.inkako

import androidx.compose.ui.graphics.Color

private data class InkakoCard(
    val title: String,
    val subtitle: String,
    val symbol: String,
    val background: Color,
    val androidColor: Int,
)
