package com.android.inkako.gallery

/**
 * Sizes of the home card stack, in dp.
 */
data class HomeCardStackLayout(
    val cardWidthDp: Float,
    val cardHeightDp: Float,
    val cardTopDp: Float,
    val actionsTopDp: Float
)
