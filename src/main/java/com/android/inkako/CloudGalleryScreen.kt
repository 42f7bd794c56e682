/*
 * Lists the user's cloud galleries in a two-column grid with a count header, paging, per-gallery
 * delete and delete-all. Every piece of state is a remembered holder passed to helper content
 * (CloudGalleryItemContent, GalleryLoadMoreItem, DeleteGalleryButton, DeleteAllButton), and those
 * helpers mutate the holders directly. Only the first-page load happens in this function. Opening
 * a gallery is passed out through onOpenGallery.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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

/** The user's cloud galleries, a page at a time, with opening, deleting one and deleting all. */
@Composable
internal fun CloudGalleryScreen(
    api: InkakoApi,
    session: AndroidUserSession,
    onOpenGallery: (RemoteUserGallery) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val galleries = remember { mutableStateOf<List<RemoteUserGallery>>(emptyList()) }
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(false) }
    // loading covers only the first-page request here and is also handed to DeleteAllButton;
    // loadingMore belongs to the footer.
    val loading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val deletingIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // deletingAll is shared with the header, each item, the footer and the delete buttons.
    val deletingAll = remember { mutableStateOf(false) }
    val pendingDeletion = remember { mutableStateOf<RemoteUserGallery?>(null) }
    val showDeleteAllConfirmation = remember { mutableStateOf(false) }
    // Keyed only on the session token: a new token reloads page 1 and replaces the list. loading
    // is cleared after both success and failure.
    LaunchedEffect(session.token) {
        loading.value = true
        runCatching { api.myUserGalleries(session.token, 1) }
            .onSuccess { galleries.value = it.items; hasMore.value = it.more; page.value = 1 }
            .onFailure { errorMessage.value = it.message ?: "加载失败" }
        loading.value = false
    }

    val list = galleries.value
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().background(InkakoColors.background),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // The count is the number of galleries loaded so far, not a server total: a
                    // first page of 20 with more pending reads "20 个图册".
                    InkakoText(if (loading.value) "加载中" else "${list.size} 个图册", color = InkakoColors.textPrimary, fontWeight = FontWeight.Bold)
                    if (errorMessage.value.isNotBlank()) InkakoText(errorMessage.value, color = InkakoColors.danger, fontSize = 12.sp)
                }
                // Delete-all needs at least one loaded gallery and no delete-all already running.
                TextButton(onClick = { showDeleteAllConfirmation.value = true }, enabled = list.isNotEmpty() && !deletingAll.value) {
                    InkakoText(if (deletingAll.value) "删除中" else "删除全部", color = InkakoColors.danger)
                }
            }
        }
        // Items are keyed by gallery id, so removing one gallery does not rebind the others.
        items(count = list.size, key = { list[it].id }) { index ->
            CloudGalleryItemContent(list, deletingAll, deletingIds, onOpenGallery, pendingDeletion)(this, index)
        }
        if (hasMore.value) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                GalleryLoadMoreItem(session, loadingMore, hasMore, errorMessage, scope, page, api, galleries, deletingAll)(this)
            }
        }
    }

    // The message uses the pending gallery's title and imageCount as they were when it was chosen.
    pendingDeletion.value?.let { gallery ->
        AlertDialog(
            onDismissRequest = { pendingDeletion.value = null },
            title = { InkakoText("删除图册") },
            text = { InkakoText("“${gallery.title}”及其中的 ${gallery.imageCount} 张图片会从云端删除。") },
            confirmButton = { DeleteGalleryButton(deletingIds, deletingAll, scope, api, session, galleries, context, gallery, pendingDeletion)() },
            dismissButton = { TextButton(onClick = { pendingDeletion.value = null }) { InkakoText("取消") } },
        )
    }
    // DeleteAllButton receives the dialog flag together with the list, paging and loading holders,
    // so it can close the dialog and reset paging itself.
    if (showDeleteAllConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showDeleteAllConfirmation.value = false },
            title = { InkakoText("删除全部图册") },
            text = { InkakoText("所有云端图册及其图片都会被删除。") },
            confirmButton = { DeleteAllButton(showDeleteAllConfirmation, session, deletingAll, errorMessage, scope, api, deletingIds, galleries, page, hasMore, context, loading)() },
            dismissButton = { TextButton(onClick = { showDeleteAllConfirmation.value = false }) { InkakoText("取消") } },
        )
    }
}
