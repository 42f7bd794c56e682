/*
 * Renders a reorderable list in a dialog body: a header with a dismiss button, then a scrolling
 * column of rows, each of which can move with up and down buttons or by dragging its handle. All
 * order state lives in MutableStates owned by the caller. draftItems holds the working order,
 * draggedKey and dragOffsetY describe a drag in progress, and listViewportHeightPx is filled from
 * the column's measured size. Every move rewrites draftItems through moveAlbumOrderItem. A button
 * press reports the new key list through onOrderChange at once, while a drag reports it only when
 * the gesture ends or is cancelled.
 */
package com.android.inkako.gallery

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.inkakoFormat
import com.android.inkako.localization.inkakoTranslatedText
import com.android.inkako.ui.theme.InkakoColors

/**
 * The caller must keep every MutableState across recompositions, because this function reads and
 * writes them directly. The drag code multiplies an index by rowStepPx to find a row's top, so
 * rowStepPx must equal the distance between consecutive row tops, which here is the 68.dp row plus
 * the 8.dp gap. rowHeightPx must equal the row's own height in pixels.
 */
@Composable
internal fun GalleryAlbumOrderDialogContent(
    scrollState: ScrollState,
    onDismiss: () -> Unit,
    listViewportHeightPx: MutableState<Int>,
    draftItems: MutableState<List<GalleryAlbumOrderItem>>,
    draggedKey: MutableState<String?>,
    dragOffsetY: MutableState<Float>,
    onOrderChange: (List<String>) -> Unit,
    rowStepPx: Float,
    rowHeightPx: Float,
    scrollEdgePx: Float
) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 18.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                InkakoText(
                    "\u56fe\u518c\u6392\u5e8f",
                    color = InkakoColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                InkakoText(
                    "\u62d6\u52a8\u53f3\u4fa7\u628a\u624b\u8c03\u6574\u987a\u5e8f",
                    color = InkakoColors.textSecondary,
                    fontSize = 12.sp
                )
            }
            // Dismissing does not call onOrderChange. Each change has already been reported when
            // it happened.
            TextButton(
                onClick = onDismiss,
                shape = RoundedCornerShape(12.dp)
            ) {
                InkakoText("\u5b8c\u6210")
            }
        }
        Spacer(modifier = Modifier.height(14.dp))
        // onSizeChanged comes before verticalScroll, so it measures the visible viewport and not
        // the full content height. The edge autoscroll during a drag depends on that viewport
        // height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { listViewportHeightPx.value = it.height }
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            for (item in draftItems.value) {
                // Keying by item.key moves each row's composition, including its running drag
                // gesture, along with its album when the list reorders. This lets a drag continue
                // after its row changes position.
                key(item.key) {
                    val isDragging = draggedKey.value == item.key
                    // The index is looked up by key in the current list, so it tracks the row's
                    // position after every reorder.
                    val index = draftItems.value.indexOfFirst { album -> album.key == item.key }
                    val description = inkakoFormat("\u8c03\u6574%@\u987a\u5e8f", item.title)
                    // The +1 makes the position one-based, so the third row of five passes 3 and
                    // 5.
                    val summary = inkakoFormat(
                        "\u7b2c %lld \u9879\uff0c\u5171 %lld \u9879",
                        index + 1,
                        draftItems.value.size
                    )
                    val moveUpLabel = inkakoTranslatedText("\u4e0a\u79fb")
                    val moveDownLabel = inkakoTranslatedText("\u4e0b\u79fb")
                    // zIndex draws the dragged row over its neighbours. The translation moves only
                    // the drawing, so the row's layout slot stays at its index and dragOffsetY is
                    // the visual distance from that slot. dragOffsetY is read inside the
                    // graphicsLayer block, so offset changes update the layer without recomposing
                    // the row.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(68.dp)
                            .zIndex(if (isDragging) 2f else 0f)
                            .graphicsLayer {
                                translationY = if (isDragging) dragOffsetY.value else 0f
                            },
                        shape = RoundedCornerShape(16.dp),
                        color = if (isDragging) { InkakoColors.surfaceRaised } else { InkakoColors.screenPaper },
                        border = BorderStroke(
                            width = 1.dp,
                            color = if (isDragging) { InkakoColors.brand.copy(alpha = 0.52f) } else { InkakoColors.border.copy(alpha = 0.7f) }
                        )
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(start = 14.dp, end = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                InkakoText(
                                    item.title,
                                    color = InkakoColors.textPrimary,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                InkakoText(
                                    summary,
                                    color = InkakoColors.textSecondary,
                                    fontSize = 12.sp
                                )
                            }
                            // This button is disabled on the first row. moveAlbumOrderItem would
                            // return the list unchanged for index -1 anyway.
                            TextButton(
                                onClick = {
                                    draftItems.value = moveAlbumOrderItem(draftItems.value, index, index - 1)
                                    onOrderChange(draftItems.value.map { album -> album.key })
                                },
                                enabled = index > 0
                            ) {
                                InkakoText(moveUpLabel, fontSize = 12.sp)
                            }
                            // The button is disabled on the last row and for a missing index,
                            // since index < lastIndex alone would let -1 through.
                            TextButton(
                                onClick = {
                                    draftItems.value = moveAlbumOrderItem(draftItems.value, index, index + 1)
                                    onOrderChange(draftItems.value.map { album -> album.key })
                                },
                                enabled = index >= 0 && index < draftItems.value.lastIndex
                            ) {
                                InkakoText(moveDownLabel, fontSize = 12.sp)
                            }
                            Box(
                                modifier = Modifier
                                    .size(44.dp)
                                    .semantics { contentDescription = description }
                                    .pointerInput(item.key) {
                                        // Drag end and drag cancel both reset the drag state and
                                        // report the order. A cancelled drag therefore keeps, and
                                        // reports, any swaps made before the cancel.
                                        val finishDrag = {
                                            draggedKey.value = null
                                            dragOffsetY.value = 0f
                                            onOrderChange(draftItems.value.map { album -> album.key })
                                        }
                                        detectDragGestures(
                                            onDragStart = {
                                                draggedKey.value = item.key
                                                dragOffsetY.value = 0f
                                            },
                                            onDragEnd = { finishDrag() },
                                            onDragCancel = { finishDrag() },
                                            onDrag = { change, dragAmount ->
                                                change.consume()
                                                dragOffsetY.value += dragAmount.y
                                                val currentIndex = draftItems.value.indexOfFirst { album -> album.key == item.key }
                                                if (currentIndex >= 0) {
                                                    // Scroll the list when the dragged row nears the viewport edge
                                                    val rowTop = currentIndex * rowStepPx + dragOffsetY.value - scrollState.value
                                                    // This is the lower trigger line. With a 1000 px
                                                    // viewport and an 80 px edge, a row whose bottom
                                                    // passes 920 starts scrolling the list down.
                                                    val viewportBottom = listViewportHeightPx.value - scrollEdgePx
                                                    // The delta is negative near the top and positive
                                                    // near the bottom, equal to how far the row has
                                                    // entered the margin. For example, with rowTop 30
                                                    // and an 80 px edge, the delta is -50, which scrolls
                                                    // up 50 px.
                                                    val scrollDelta = when {
                                                        rowTop < scrollEdgePx -> rowTop - scrollEdgePx
                                                        rowTop + rowHeightPx > viewportBottom -> rowTop + rowHeightPx - viewportBottom
                                                        else -> 0f
                                                    }
                                                    if (scrollDelta != 0f) {
                                                        // dispatchRawDelta returns the amount actually
                                                        // consumed, which is smaller at the scroll bounds.
                                                        // Scrolling shifts the row's layout slot on screen
                                                        // by that amount, so adding it to the offset keeps
                                                        // the row under the finger. In the example, a scroll
                                                        // of -50 moves content down 50 and the offset drops
                                                        // by 50.
                                                        dragOffsetY.value += scrollState.dispatchRawDelta(scrollDelta)
                                                    }
                                                    // Swap with neighbours once dragged past half a row
                                                    var targetIndex = currentIndex
                                                    // The offset is converted into whole row steps,
                                                    // rounding at half a step. With rowStepPx 200 and an
                                                    // offset of 250, the row moves down one place and 50
                                                    // px remains. An offset of 450 moves it two places
                                                    // with the same 50 px left over.
                                                    var offset = dragOffsetY.value
                                                    while (offset > rowStepPx / 2 && targetIndex < draftItems.value.lastIndex) {
                                                        targetIndex++
                                                        offset -= rowStepPx
                                                    }
                                                    // The upward pass mirrors the downward one and stops
                                                    // at index 0. Likewise the downward pass stops at
                                                    // the last index, so a row can never be moved
                                                    // outside the list.
                                                    while (offset < -rowStepPx / 2 && targetIndex > 0) {
                                                        targetIndex--
                                                        offset += rowStepPx
                                                    }
                                                    // Moving the item shifts its slot by the number of
                                                    // steps taken. Setting the offset to the leftover
                                                    // keeps the row drawn where the finger is.
                                                    // onOrderChange is not called here; finishDrag
                                                    // reports the order once at the end.
                                                    if (targetIndex != currentIndex) {
                                                        draftItems.value = moveAlbumOrderItem(draftItems.value, currentIndex, targetIndex)
                                                        dragOffsetY.value = offset
                                                    }
                                                }
                                            }
                                        )
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // Three thin bars draw the visible grip inside the 44.dp touch
                                // area.
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    repeat(3) {
                                        Box(
                                            modifier = Modifier
                                                .size(width = 18.dp, height = 2.dp)
                                                .background(InkakoColors.textSecondary, RoundedCornerShape(1.dp))
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The function returns the same list instance when either index is out of range or both are equal,
 * so callers can assign the result without checking it. Otherwise it works on a copy and leaves
 * the input untouched.
 */
private fun moveAlbumOrderItem(
    items: List<GalleryAlbumOrderItem>,
    from: Int,
    to: Int
): List<GalleryAlbumOrderItem> {
    if (from !in items.indices || to !in items.indices || from == to) return items
    // The removal happens before the insertion, so `to` indexes the shortened list. For example,
    // [A,B,C,D] moved from 0 to 2 becomes [B,C,D] and then [B,C,A,D], leaving A at index 2.
    return items.toMutableList().apply { add(to, removeAt(from)) }
}
