package com.android.inkako.creation

import androidx.compose.ui.geometry.Offset

/**
 * A point normalized to the image: 0..1 across its width and height.
 */
data class CreativeEraserPoint(
    val x: Float,
    val y: Float
)

/**
 * Maps a touch on the stage to image-relative coordinates; a touch outside the displayed image
 * gives null. For a frame at left 10 and width 200, x = 110 maps to 0.5.
 */
internal fun normalizedEraserPoint(offset: Offset, frame: CreativeImageDisplayFrame): CreativeEraserPoint? {
    if (!frame.contains(offset)) return null
    return CreativeEraserPoint(
        x = (offset.x - frame.left) / frame.width.coerceAtLeast(1f),
        y = (offset.y - frame.top) / frame.height.coerceAtLeast(1f)
    )
}
