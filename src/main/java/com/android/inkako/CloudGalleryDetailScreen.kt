/*
 * Shows one cloud gallery's images in a three-column grid, with a header, paging, per-image delete
 * and clear-all. All state lives in remembered holders created here. These holders are handed to
 * helper content (GalleryItemContent, LoadMoreItem, DeleteConfirmButton), which read and write the
 * same objects, so the header, grid and dialogs stay in step. The first page is loaded by a
 * LaunchedEffect here, and later pages are appended by LoadMoreItem. Deleting an image goes
 * through pendingDeletion into a confirmation dialog.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.launch

/** The images of one cloud gallery, a page at a time, with deleting one image and clearing the gallery. */
@Composable
internal fun CloudGalleryDetailScreen(
    api: InkakoApi,
    session: AndroidUserSession,
    gallery: RemoteUserGallery,
) {
    // The scope is tied to this composition, so deletes and clears launched from it are cancelled
    // when the screen leaves.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val images = remember { mutableStateOf<List<RemoteUserGalleryImage>>(emptyList()) }
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // deletingIds holds image ids with a delete in flight and is shared with the item content and
    // the delete button; clearing is true only while a clear request runs.
    val deletingIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val clearing = remember { mutableStateOf(false) }
    // A non-null value is what opens the single-image dialog; setting it back to null closes it.
    val pendingDeletion = remember { mutableStateOf<RemoteUserGalleryImage?>(null) }
    val showClearConfirmation = remember { mutableStateOf(false) }
    // Keyed on the gallery id and token: opening another gallery or getting a new token reloads
    // page 1 and replaces the list instead of appending to it. On failure the old list stays and
    // only the error is set.
    LaunchedEffect(gallery.id, session.token) {
        runCatching { api.userGalleryImages(gallery.id, session.token, 1) }
            .onSuccess { images.value = it.items; hasMore.value = it.more; page.value = 1 }
            .onFailure { errorMessage.value = it.message ?: "加载失败" }
    }

    // The list is read once, so the item count and the key lambda in the grid refer to the same
    // snapshot.
    val list = images.value
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize().background(InkakoColors.background),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    InkakoText(gallery.title, color = InkakoColors.textPrimary, fontWeight = FontWeight.Bold)
                    if (errorMessage.value.isNotBlank()) InkakoText(errorMessage.value, color = InkakoColors.danger, fontSize = 12.sp)
                }
                // Clearing needs at least one loaded image and no clear already running.
                TextButton(onClick = { showClearConfirmation.value = true }, enabled = list.isNotEmpty() && !clearing.value) {
                    InkakoText(if (clearing.value) "清空中" else "清空图册", color = InkakoColors.danger)
                }
            }
        }
        // Items are keyed by image id, so the remaining cells keep their identity when one image
        // is removed from the middle.
        items(count = list.size, key = { list[it].id }, itemContent = { index -> GalleryItemContent(list, deletingIds, pendingDeletion)(this, index) })
        // The footer exists only while the server reported more; LoadMoreItem gets page, hasMore
        // and images so it can advance them itself.
        if (hasMore.value) {
            item(span = { GridItemSpan(maxLineSpan) }, content = { LoadMoreItem(loadingMore, hasMore, scope, page, api, gallery, session, images, errorMessage, clearing)(this) })
        }
    }

    // The dialog captures the pending image, so the confirm button deletes the image chosen even
    // if the grid changes meanwhile.
    pendingDeletion.value?.let { image ->
        AlertDialog(
            onDismissRequest = { pendingDeletion.value = null },
            title = { InkakoText("删除图片") },
            text = { InkakoText("这张图片会从云端图册删除。") },
            confirmButton = { DeleteConfirmButton(deletingIds, clearing, scope, api, gallery, session, images, context, image, pendingDeletion)() },
            dismissButton = { TextButton(onClick = { pendingDeletion.value = null }) { InkakoText("取消") } },
        )
    }
    // Confirming closes the dialog and clears the old error before the request starts, so a stale
    // message does not sit beside the new attempt.
    if (showClearConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showClearConfirmation.value = false },
            title = { InkakoText("清空图册") },
            text = { InkakoText("图册中的所有图片都会从云端删除。") },
            confirmButton = {
                TextButton(onClick = {
                    showClearConfirmation.value = false
                    clearing.value = true
                    errorMessage.value = ""
                    scope.launch {
                        // Success empties the list and drops hasMore, so the load-more footer
                        // disappears too; failure keeps the list and shows the error.
                        runCatching { api.clearUserGalleryImages(gallery.id, session.token) }
                            .onSuccess { images.value = emptyList(); hasMore.value = false }
                            .onFailure { errorMessage.value = it.message ?: "删除失败" }
                        // This runs after either outcome, which re-enables the clear button.
                        clearing.value = false
                    }
                }, content = ConfirmDeleteLabel)
            },
            dismissButton = { TextButton(onClick = { showClearConfirmation.value = false }) { InkakoText("取消") } },
        )
    }
}
