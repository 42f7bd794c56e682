package com.android.inkako.creation

/**
 * A block frame in canvas pixels; x and y are the top-left corner.
 */
data class CreativeImageFrame(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double
)
