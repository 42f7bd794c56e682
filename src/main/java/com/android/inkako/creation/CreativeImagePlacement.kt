/*
 * Works out where an image lands on a canvas for a placement mode. It picks one scale factor,
 * scales both sides by it and centres the result. Sizes below 1 are raised to 1 first, so no
 * division is by zero.
 */
package com.android.inkako.creation

import kotlin.math.max
import kotlin.math.min

fun creativeImageFrame(
    canvasWidth: Double,
    canvasHeight: Double,
    imageWidth: Double,
    imageHeight: Double,
    placementMode: CreativeImagePlacementMode
): CreativeImageFrame {
    val safeCanvasWidth = canvasWidth.coerceAtLeast(1.0)
    val safeCanvasHeight = canvasHeight.coerceAtLeast(1.0)
    val safeImageWidth = imageWidth.coerceAtLeast(1.0)
    val safeImageHeight = imageHeight.coerceAtLeast(1.0)
    val scale = when (placementMode) {
        CreativeImagePlacementMode.FitCanvas -> min(
            safeCanvasWidth / safeImageWidth,
            safeCanvasHeight / safeImageHeight
        )
        CreativeImagePlacementMode.CoverCanvas -> max(
            safeCanvasWidth / safeImageWidth,
            safeCanvasHeight / safeImageHeight
        )
        // Never enlarges the image, which fits within 74% of the canvas width and 52% of its
        // height. A 1000x800 canvas and a 2000x1000 image give min(0.37, 0.416) = 0.37, so the
        // frame is 740x370 at x 130, y 215.
        CreativeImagePlacementMode.NaturalSize -> min(
            min(
                safeCanvasWidth * 0.74 / safeImageWidth,
                safeCanvasHeight * 0.52 / safeImageHeight
            ),
            1.0
        )
        CreativeImagePlacementMode.FitWithinBounds -> min(
            min(
                safeCanvasWidth * 0.30 / safeImageWidth,
                safeCanvasHeight * 0.30 / safeImageHeight
            ),
            1.0
        )
    }
    val width = safeImageWidth * scale
    val height = safeImageHeight * scale
    // Except with FitCanvas, each side is raised to at least 24 so that tiny images stay visible.
    // Centring gives a negative origin when a side is wider than the canvas.
    val minVisibleSize = if (placementMode == CreativeImagePlacementMode.FitCanvas) width else max(24.0, width)
    val minVisibleHeight = if (placementMode == CreativeImagePlacementMode.FitCanvas) height else max(24.0, height)
    return CreativeImageFrame(
        x = (safeCanvasWidth - minVisibleSize) / 2.0,
        y = (safeCanvasHeight - minVisibleHeight) / 2.0,
        width = minVisibleSize,
        height = minVisibleHeight
    )
}
