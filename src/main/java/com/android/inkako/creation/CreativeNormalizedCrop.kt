package com.android.inkako.creation

import kotlin.math.abs

data class CreativeNormalizedCrop(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double
) {
    val isFullImage: Boolean
        get() = abs(x) < 0.0001 &&
            abs(y) < 0.0001 &&
            abs(width - 1.0) < 0.0001 &&
            abs(height - 1.0) < 0.0001

    /**
     * Size is clamped first, then the origin, so x + width ≤ 1. For example, x 0.9 with width 0.3
     * becomes x 0.7. The minimum is kept within 0.001..1.
     */
    fun clamped(minimumSize: Double = 0.01): CreativeNormalizedCrop {
        val safeMinimum = minimumSize.coerceIn(0.001, 1.0)
        val safeWidth = width.coerceIn(safeMinimum, 1.0)
        val safeHeight = height.coerceIn(safeMinimum, 1.0)
        return CreativeNormalizedCrop(
            x = x.coerceIn(0.0, 1.0 - safeWidth),
            y = y.coerceIn(0.0, 1.0 - safeHeight),
            width = safeWidth,
            height = safeHeight
        )
    }
}
