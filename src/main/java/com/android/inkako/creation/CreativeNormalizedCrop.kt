package com.android.inkako.creation

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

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

/** Smallest side a handle drag can shrink the crop to, as a fraction of the image. */
private const val CREATIVE_CROP_MINIMUM_SIZE = 0.05

/**
 * The largest crop of the given normalized ratio, centred on the image; null gives the full
 * image. Ratio 2 gives width 1 and height 0.5 at y 0.25.
 */
internal fun defaultCropForAspect(normalizedAspect: Double?): CreativeNormalizedCrop {
    val aspect = normalizedAspect?.takeIf { it.isFinite() && it > 0.0 }
        ?: return CreativeNormalizedCrop(0.0, 0.0, 1.0, 1.0)
    val width = min(1.0, aspect)
    val height = min(1.0, width / aspect)
    return CreativeNormalizedCrop(
        x = (1.0 - width) / 2.0,
        y = (1.0 - height) / 2.0,
        width = width,
        height = height
    )
}

/**
 * Moves or resizes the crop by a drag on one handle. Deltas are fractions of the image: 0.1 moves
 * an edge by a tenth of the image. Move keeps the size; edges and corners keep the opposite side
 * or corner in place. With an aspect ratio the crop keeps that normalized width / height ratio: a
 * corner follows the larger of the two moves, an edge resizes the crop about its other centre line.
 * The result always stays inside the image and at least CREATIVE_CROP_MINIMUM_SIZE on each side.
 */
internal fun resizeCreativeCrop(
    crop: CreativeNormalizedCrop,
    handle: CreativeCropHandle,
    deltaX: Float,
    deltaY: Float,
    aspectRatio: Double?,
): CreativeNormalizedCrop {
    val current = crop.clamped(CREATIVE_CROP_MINIMUM_SIZE)
    val dx = deltaX.toDouble().takeIf { it.isFinite() } ?: 0.0
    val dy = deltaY.toDouble().takeIf { it.isFinite() } ?: 0.0
    if (handle == CreativeCropHandle.Move) {
        return current.copy(
            x = (current.x + dx).coerceIn(0.0, 1.0 - current.width),
            y = (current.y + dy).coerceIn(0.0, 1.0 - current.height)
        )
    }
    val left = current.x
    val top = current.y
    val right = current.x + current.width
    val bottom = current.y + current.height
    val aspect = aspectRatio?.takeIf { it.isFinite() && it > 0.0 }
    if (aspect == null) {
        // Free: each dragged edge moves on its own and stops at the image border and the minimum.
        val movesLeft = handle == CreativeCropHandle.Left || handle == CreativeCropHandle.TopLeft ||
            handle == CreativeCropHandle.BottomLeft
        val movesRight = handle == CreativeCropHandle.Right || handle == CreativeCropHandle.TopRight ||
            handle == CreativeCropHandle.BottomRight
        val movesTop = handle == CreativeCropHandle.Top || handle == CreativeCropHandle.TopLeft ||
            handle == CreativeCropHandle.TopRight
        val movesBottom = handle == CreativeCropHandle.Bottom || handle == CreativeCropHandle.BottomLeft ||
            handle == CreativeCropHandle.BottomRight
        val nextLeft = if (movesLeft) {
            (left + dx).coerceAtMost(right - CREATIVE_CROP_MINIMUM_SIZE).coerceAtLeast(0.0)
        } else {
            left
        }
        val nextRight = if (movesRight) {
            (right + dx).coerceAtLeast(left + CREATIVE_CROP_MINIMUM_SIZE).coerceAtMost(1.0)
        } else {
            right
        }
        val nextTop = if (movesTop) {
            (top + dy).coerceAtMost(bottom - CREATIVE_CROP_MINIMUM_SIZE).coerceAtLeast(0.0)
        } else {
            top
        }
        val nextBottom = if (movesBottom) {
            (bottom + dy).coerceAtLeast(top + CREATIVE_CROP_MINIMUM_SIZE).coerceAtMost(1.0)
        } else {
            bottom
        }
        return CreativeNormalizedCrop(
            x = nextLeft,
            y = nextTop,
            width = nextRight - nextLeft,
            height = nextBottom - nextTop
        ).clamped(CREATIVE_CROP_MINIMUM_SIZE)
    }
    // Fixed ratio: work out the new width, bound it by the room the anchor leaves, then derive the
    // height from it. The smallest width still keeps both sides at the minimum.
    val minimumWidth = max(CREATIVE_CROP_MINIMUM_SIZE, CREATIVE_CROP_MINIMUM_SIZE * aspect)
    val centerX = left + current.width / 2.0
    val centerY = top + current.height / 2.0
    val requestedWidth: Double
    val maximumWidth: Double
    when (handle) {
        CreativeCropHandle.Left, CreativeCropHandle.Right -> {
            requestedWidth = if (handle == CreativeCropHandle.Left) current.width - dx else current.width + dx
            val room = if (handle == CreativeCropHandle.Left) right else 1.0 - left
            maximumWidth = min(room, aspect)
        }
        CreativeCropHandle.Top, CreativeCropHandle.Bottom -> {
            val requestedHeight = if (handle == CreativeCropHandle.Top) current.height - dy else current.height + dy
            requestedWidth = requestedHeight * aspect
            val room = if (handle == CreativeCropHandle.Top) bottom else 1.0 - top
            maximumWidth = min(room * aspect, 1.0)
        }
        else -> {
            val growsLeft = handle == CreativeCropHandle.TopLeft || handle == CreativeCropHandle.BottomLeft
            val growsUp = handle == CreativeCropHandle.TopLeft || handle == CreativeCropHandle.TopRight
            val widthFromX = if (growsLeft) current.width - dx else current.width + dx
            val widthFromY = (if (growsUp) current.height - dy else current.height + dy) * aspect
            // The larger move, measured in width, drives the corner.
            requestedWidth = if (abs(widthFromX - current.width) >= abs(widthFromY - current.width)) {
                widthFromX
            } else {
                widthFromY
            }
            val roomX = if (growsLeft) right else 1.0 - left
            val roomY = if (growsUp) bottom else 1.0 - top
            maximumWidth = min(roomX, roomY * aspect)
        }
    }
    val width = requestedWidth.coerceAtMost(maximumWidth).coerceAtLeast(min(minimumWidth, maximumWidth))
    val height = width / aspect
    val x = when (handle) {
        CreativeCropHandle.Left, CreativeCropHandle.TopLeft, CreativeCropHandle.BottomLeft -> right - width
        CreativeCropHandle.Top, CreativeCropHandle.Bottom -> centerX - width / 2.0
        else -> left
    }
    val y = when (handle) {
        CreativeCropHandle.Top, CreativeCropHandle.TopLeft, CreativeCropHandle.TopRight -> bottom - height
        CreativeCropHandle.Left, CreativeCropHandle.Right -> centerY - height / 2.0
        else -> top
    }
    // Edge drags keep the other centre line, so the origin is pushed back inside the image if the
    // grown crop would cross a border there.
    return CreativeNormalizedCrop(
        x = x.coerceIn(0.0, max(0.0, 1.0 - width)),
        y = y.coerceIn(0.0, max(0.0, 1.0 - height)),
        width = width,
        height = height
    )
}
