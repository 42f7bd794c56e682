package com.android.inkako.gallery

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag handler for one row of the album order list. Offsets are in pixels, and rowStepPx is the
 * distance between the tops of neighbouring rows.
 */
internal suspend fun PointerInputScope.detectGalleryAlbumOrderDrag(
    item: GalleryAlbumOrderItem,
    draggedKey: MutableState<String?>,
    dragOffsetY: MutableState<Float>,
    rowStepPx: Float,
    scrollState: ScrollState,
    rowHeightPx: Float,
    scrollEdgePx: Float,
    draftItems: MutableState<List<GalleryAlbumOrderItem>>,
    listViewportHeightPx: MutableState<Int>,
    onOrderChange: (List<String>) -> Unit,
) {
    detectDragGestures(
        onDragStart = {
            draggedKey.value = item.key
            dragOffsetY.value = 0f
        },
        onDragEnd = {
            draggedKey.value = null
            dragOffsetY.value = 0f
        },
        onDragCancel = {
            draggedKey.value = null
            dragOffsetY.value = 0f
        },
        onDrag = { change: PointerInputChange, dragAmount ->
            change.consume()
            if (draggedKey.value != item.key) return@detectDragGestures
            dragOffsetY.value += dragAmount.y
            val currentIndex = draftItems.value.indexOfFirst { it.key == item.key }
            if (currentIndex >= 0 && listViewportHeightPx.value > 0) {
                // Auto-scroll while the dragged row is near the top or bottom edge of the viewport.
                val rowOffset = (currentIndex * rowStepPx) - scrollState.value + dragOffsetY.value
                val rowBottom = rowOffset + rowHeightPx
                // Scroll by the finger's own movement, and only when it moves toward an edge the
                // row is within scrollEdgePx of.
                val autoScrollDelta = when {
                    dragAmount.y < 0f && rowOffset < scrollEdgePx -> dragAmount.y
                    dragAmount.y > 0f && rowBottom > listViewportHeightPx.value - scrollEdgePx -> dragAmount.y
                    else -> 0f
                }
                if (autoScrollDelta != 0f) {
                    // Adding back what the scroll consumed keeps the row under the finger while
                    // the content moves. At a scroll limit nothing is consumed.
                    val consumed = scrollState.dispatchRawDelta(autoScrollDelta)
                    dragOffsetY.value += consumed
                }
            }
            // Move the item one slot each time the drag passes half a row.
            while (dragOffsetY.value > rowStepPx / 2f) {
                // Each move takes one row step off the offset. With rowStepPx 100, an offset of
                // 130 moves one slot down and leaves 30.
                if (moveDraggedItem(onOrderChange, draftItems, item.key, 1)) {
                    dragOffsetY.value -= rowStepPx
                } else {
                    // When the move fails, the offset is held at half a row so it cannot keep
                    // growing past the last slot reached.
                    dragOffsetY.value = rowStepPx / 2f
                    break
                }
            }
            while (dragOffsetY.value < -rowStepPx / 2f) {
                if (moveDraggedItem(onOrderChange, draftItems, item.key, -1)) {
                    dragOffsetY.value += rowStepPx
                } else {
                    dragOffsetY.value = -rowStepPx / 2f
                    break
                }
            }
        },
    )
}

/**
 * Moves the item with [key] one slot up (direction -1) or down (direction 1) in the draft and
 * reports the new key order. Returns false, changing nothing, when the item is not in the draft or
 * is already at that end of the list.
 */
internal fun moveDraggedItem(
    onOrderChange: (List<String>) -> Unit,
    draftItems: MutableState<List<GalleryAlbumOrderItem>>,
    key: String,
    direction: Int,
): Boolean {
    val items = draftItems.value
    val from = items.indexOfFirst { it.key == key }
    val to = from + direction
    if (from < 0 || to !in items.indices) return false
    draftItems.value = items.toMutableList().apply { add(to, removeAt(from)) }
    onOrderChange(draftItems.value.map { it.key })
    return true
}
