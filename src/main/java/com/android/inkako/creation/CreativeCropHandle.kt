package com.android.inkako.creation

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.hypot

/** 裁剪框把手 */
enum class CreativeCropHandle {
    /**
     * Move plus four edges and four corners: nine handles.
     */
    Move,
    Top,
    Bottom,
    Left,
    Right,
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight,
}

/**
 * The handle a touch at start grabs on the crop drawn over the image frame, or null when it misses
 * the crop. Corners win over edges and edges over the inside (Move); among several corners or
 * edges in reach, the nearest one is taken, so a small crop can still be resized.
 */
internal fun creativeCropHandle(
    start: Offset,
    frame: CreativeImageDisplayFrame,
    crop: CreativeNormalizedCrop,
    touchRadiusPx: Float,
): CreativeCropHandle? {
    val radius = touchRadiusPx.coerceAtLeast(0f)
    val left = frame.left + (crop.x * frame.width).toFloat()
    val top = frame.top + (crop.y * frame.height).toFloat()
    val right = frame.left + ((crop.x + crop.width) * frame.width).toFloat()
    val bottom = frame.top + ((crop.y + crop.height) * frame.height).toFloat()
    val corners = listOf(
        CreativeCropHandle.TopLeft to Offset(left, top),
        CreativeCropHandle.TopRight to Offset(right, top),
        CreativeCropHandle.BottomLeft to Offset(left, bottom),
        CreativeCropHandle.BottomRight to Offset(right, bottom),
    )
    corners
        .map { (handle, corner) -> handle to hypot(start.x - corner.x, start.y - corner.y) }
        .filter { (_, distance) -> distance <= radius }
        .minByOrNull { (_, distance) -> distance }
        ?.let { return it.first }
    // An edge counts only alongside its own span, so a touch far past a corner grabs nothing.
    val withinX = start.x in (left - radius)..(right + radius)
    val withinY = start.y in (top - radius)..(bottom + radius)
    val edges = listOfNotNull(
        (CreativeCropHandle.Top to abs(start.y - top)).takeIf { withinX },
        (CreativeCropHandle.Bottom to abs(start.y - bottom)).takeIf { withinX },
        (CreativeCropHandle.Left to abs(start.x - left)).takeIf { withinY },
        (CreativeCropHandle.Right to abs(start.x - right)).takeIf { withinY },
    )
    edges
        .filter { (_, distance) -> distance <= radius }
        .minByOrNull { (_, distance) -> distance }
        ?.let { return it.first }
    return if (start.x in left..right && start.y in top..bottom) CreativeCropHandle.Move else null
}
