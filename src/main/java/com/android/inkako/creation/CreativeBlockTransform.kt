package com.android.inkako.creation

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max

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
 * Result lies in (-180, 180]; e.g. 270 becomes -90, -180 becomes 180.
 */
fun normalizeCreativeBlockRotation(value: Double): Double {
    var next = value % 360.0
    if (next <= -180.0) next += 360.0
    if (next > 180.0) next -= 360.0
    return next
}
