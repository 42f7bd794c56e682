package com.android.inkako.gallery

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.android.inkako.ui.theme.InkakoColors

/**
 * Host of GalleryAlbumOrderDialogContent. It owns the draft order and the drag state; the draft
 * starts from [items] and every move is reported through [onOrderChange] as the new key order.
 */
@Composable
internal fun GalleryAlbumOrderDialog(
    items: List<GalleryAlbumOrderItem>,
    onOrderChange: (List<String>) -> Unit,
    onDismiss: () -> Unit
) {
    val draftItems = remember { mutableStateOf(items) }
    val draggedKey = remember { mutableStateOf<String?>(null) }
    val dragOffsetY = remember { mutableStateOf(0f) }
    val listViewportHeightPx = remember { mutableStateOf(0) }
    val scrollState = rememberScrollState()
    // Rows are 68dp high with 8dp between them, as the dialog content lays them out.
    val density = LocalDensity.current
    val rowHeightPx = with(density) { 68.dp.toPx() }
    val rowStepPx = with(density) { (68.dp + 8.dp).toPx() }
    val scrollEdgePx = with(density) { 40.dp.toPx() }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp),
            shape = RoundedCornerShape(24.dp),
            color = InkakoColors.surface
        ) {
            GalleryAlbumOrderDialogContent(
                scrollState = scrollState,
                onDismiss = onDismiss,
                listViewportHeightPx = listViewportHeightPx,
                draftItems = draftItems,
                draggedKey = draggedKey,
                dragOffsetY = dragOffsetY,
                onOrderChange = onOrderChange,
                rowStepPx = rowStepPx,
                rowHeightPx = rowHeightPx,
                scrollEdgePx = scrollEdgePx
            )
        }
    }
}
