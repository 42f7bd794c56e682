/*
 * Draws one row of a reorderable album list: an icon tile, a title and subtitle, and a drag handle
 * at the end. The row keeps no state of its own. The draft order, the dragged key, the drag offset
 * and the viewport height are MutableState objects passed in and shared with the rest of the list.
 * Both the pointer drag and the accessibility move actions work on that shared draft and on
 * onOrderChange, so either path can change the order.
 */
package com.android.inkako.gallery

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * currentIndex is this item's position in draftItems.value and only controls which accessibility
 * actions are offered. The pixel sizes are passed on to the drag detector as they are.
 */
private class GalleryAlbumOrderRow(
    private val reorderContentDescription: String,
    private val reorderStateDescription: String,
    private val currentIndex: Int,
    private val moveUpDescription: String,
    private val onOrderChange: (List<String>) -> Unit,
    private val item: GalleryAlbumOrderItem,
    private val moveDownDescription: String,
    private val rowStepPx: Float,
    private val scrollState: ScrollState,
    private val rowHeightPx: Float,
    private val scrollEdgePx: Float,
    private val draftItems: MutableState<List<GalleryAlbumOrderItem>>,
    private val draggedKey: MutableState<String?>,
    private val dragOffsetY: MutableState<Float>,
    private val listViewportHeightPx: MutableState<Int>,
) {
    /**
     * Callers build an instance and then call it like a composable function, so the row's inputs
     * are fixed per composition through the constructor.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // A 40 dp rounded tile filled with the brand colour at 13% alpha, behind an icon in
            // the full brand colour.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(InkakoColors.brand.copy(alpha = 0.13f)),
                contentAlignment = Alignment.Center,
            ) {
                // Official albums get the star icon and others the photo library icon. The
                // description is null because the title text beside it already names the album.
                Icon(
                    if (item.isOfficial) Icons.Filled.Stars else Icons.Filled.PhotoLibrary,
                    contentDescription = null,
                    tint = InkakoColors.brand,
                    modifier = Modifier.size(21.dp),
                )
            }

            // weight(1f) lets the text column take all the width left over, so the 48 dp handle
            // stays pinned at the end. Both lines are cut to one line with an ellipsis.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                InkakoText(
                    item.title,
                    color = InkakoColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                InkakoText(
                    item.subtitle,
                    color = InkakoColors.textSecondary,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // The drag handle is also the accessible reorder control with move up/down actions.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .semantics(mergeDescendants = false) {
                        // mergeDescendants = false keeps the handle a separate node from the row's
                        // text, so it can carry its own role, labels and actions.
                        role = Role.Button
                        contentDescription = reorderContentDescription
                        stateDescription = reorderStateDescription
                        customActions = buildList {
                            // Move up is offered only when the item is not first. For example,
                            // with three items, index 0 gets only move down and index 2 gets only
                            // move up.
                            if (currentIndex > 0) {
                                add(
                                    CustomAccessibilityAction(moveUpDescription) {
                                        // The move-up action passes the item key, not the index,
                                        // with direction -1. It reads the current draftItems state
                                        // when it runs.
                                        moveDraggedItem(
                                            onOrderChange = onOrderChange,
                                            draftItems = draftItems,
                                            key = item.key,
                                            direction = -1,
                                        )
                                    },
                                )
                            }
                            // The currentIndex >= 0 guard matters when the key is missing from the
                            // draft. An index of -1 is below lastIndex, so without the guard it
                            // would still get a move-down action. With the guard, -1 gets no
                            // actions at all.
                            if (currentIndex >= 0 && currentIndex < draftItems.value.lastIndex) {
                                add(
                                    CustomAccessibilityAction(moveDownDescription) {
                                        moveDraggedItem(
                                            onOrderChange = onOrderChange,
                                            draftItems = draftItems,
                                            key = item.key,
                                            direction = 1,
                                        )
                                    },
                                )
                            }
                        }
                    }
                    .pointerInput(item.key) {
                        // pointerInput is keyed on item.key, so the gesture coroutine restarts if
                        // this row is recomposed for a different album. Without that, the detector
                        // would keep working with the old item. It receives the same shared states
                        // and onOrderChange as the accessibility actions.
                        detectGalleryAlbumOrderDrag(
                            item = item,
                            draggedKey = draggedKey,
                            dragOffsetY = dragOffsetY,
                            rowStepPx = rowStepPx,
                            scrollState = scrollState,
                            rowHeightPx = rowHeightPx,
                            scrollEdgePx = scrollEdgePx,
                            draftItems = draftItems,
                            listViewportHeightPx = listViewportHeightPx,
                            onOrderChange = onOrderChange,
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The handle icon has no description of its own because the semantics on the
                // enclosing Box already describe the control.
                Icon(
                    Icons.Filled.DragHandle,
                    contentDescription = null,
                    tint = InkakoColors.textSecondary,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
    }
}
