package com.android.inkako.creation

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

fun transformCreativeBlockFromHandleVectors(
    block: CreativeProjectBlock,
    startVectorX: Double,
    startVectorY: Double,
    currentVectorX: Double,
    currentVectorY: Double
): CreativeProjectBlock {
    val startDistance = hypot(startVectorX, startVectorY)
    // Too short a starting handle vector gives no usable scale reference
    if (startDistance < 1.0) return block
    val currentDistance = hypot(currentVectorX, currentVectorY).coerceAtLeast(1.0)
    // A single drag can scale between 0.18x and 8x of the starting size.
    val scaleFactor = (currentDistance / startDistance).coerceIn(0.18, 8.0)
    // Angle change in degrees; e.g. start (1,0) to current (0,1) adds 90.
    val rotationDelta = Math.toDegrees(
        atan2(currentVectorY, currentVectorX) - atan2(startVectorY, startVectorX)
    )
    val centerX = block.x + (block.width / 2.0)
    val centerY = block.y + (block.height / 2.0)
    // Each side stays at least 18, and the block scales about its center.
    val nextWidth = max(18.0, block.width * scaleFactor)
    val nextHeight = max(18.0, block.height * scaleFactor)
    return block.copy(
        x = centerX - (nextWidth / 2.0),
        y = centerY - (nextHeight / 2.0),
        width = nextWidth,
        height = nextHeight,
        rotation = normalizeCreativeBlockRotation(block.rotation + rotationDelta)
    )
}

fun transformCreativeBlockFromPinch(
    block: CreativeProjectBlock,
    panX: Double,
    panY: Double,
    zoom: Double,
    rotationDegrees: Double
): CreativeProjectBlock {
    // Each pinch update scales by at most 0.82x to 1.22x.
    val scaleFactor = zoom.coerceIn(0.82, 1.22)
    val nextWidth = max(18.0, block.width * scaleFactor)
    val nextHeight = max(18.0, block.height * scaleFactor)
    val centerX = block.x + (block.width / 2.0) + panX
    val centerY = block.y + (block.height / 2.0) + panY
    return block.copy(
        x = centerX - (nextWidth / 2.0),
        y = centerY - (nextHeight / 2.0),
        width = nextWidth,
        height = nextHeight,
        rotation = normalizeCreativeBlockRotation(block.rotation + rotationDegrees)
    )
}

/**
 * Applies one frame of a pinch on a block view. The pan arrives in pixels in the view's own
 * coordinates: the view is laid out at scale dp per canvas unit and stays turned by the rotation
 * the block had when the gesture began (startRotation), so the pan is divided by density × scale
 * and turned back by startRotation into canvas axes. Zoom and rotation do not depend on that frame.
 * For example, at rotation 90 a 30 px drag along the view's x moves the block 30 / (density × scale)
 * down the canvas.
 */
internal fun applyCanvasGesture(
    block: CreativeProjectBlock,
    panX: Float,
    panY: Float,
    zoom: Float,
    rotation: Float,
    startRotation: Double,
    density: Float,
    scale: Float,
): CreativeProjectBlock {
    // An unusable density or scale is taken as 1 instead of producing an infinite pan.
    val pixelsPerUnit = (density.toDouble() * scale.toDouble()).takeIf { it.isFinite() && it > 0.0 } ?: 1.0
    val localX = (panX.toDouble().takeIf { it.isFinite() } ?: 0.0) / pixelsPerUnit
    val localY = (panY.toDouble().takeIf { it.isFinite() } ?: 0.0) / pixelsPerUnit
    val radians = Math.toRadians(startRotation.takeIf { it.isFinite() } ?: 0.0)
    return transformCreativeBlockFromPinch(
        block = block,
        panX = localX * cos(radians) - localY * sin(radians),
        panY = localX * sin(radians) + localY * cos(radians),
        zoom = zoom.toDouble().takeIf { it.isFinite() && it > 0.0 } ?: 1.0,
        rotationDegrees = rotation.toDouble().takeIf { it.isFinite() } ?: 0.0
    )
}

/**
 * Result lies in (-180, 180]; e.g. 270 becomes -90, -180 becomes 180.
 */
fun normalizeCreativeBlockRotation(value: Double): Double {
    var next = value % 360.0
    if (next <= -180.0) next += 360.0
    if (next > 180.0) next -= 360.0
    return next
}
