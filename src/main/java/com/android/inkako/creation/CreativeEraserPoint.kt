package com.android.inkako.creation

/**
 * A point normalized to the image: 0..1 across its width and height.
 */
data class CreativeEraserPoint(
    val x: Float,
    val y: Float
)
