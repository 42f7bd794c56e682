/*
 * Renders a full-width button that fetches the next page of the user's galleries and appends them
 * to the shared list. page and hasMore track how far the list has been loaded. loadingMore blocks
 * overlapping requests, and deletingAll, which a bulk delete sets, disables the button.
 */
package com.android.inkako

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.inkako.localization.InkakoText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GalleryLoadMoreItem(
    private val session: AndroidUserSession,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val scope: CoroutineScope,
    private val page: MutableState<Int>,
    private val api: InkakoApi,
    private val galleries: MutableState<List<RemoteUserGallery>>,
    private val deletingAll: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        OutlinedButton(
            onClick = remember(session, loadingMore, hasMore, errorMessage, scope, page, api, galleries) {
                { loadMore(session, scope, loadingMore, hasMore, errorMessage, page, api, galleries) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = !loadingMore.value && !deletingAll.value,
            shape = RoundedCornerShape(14.dp),
        ) {
            InkakoText(if (loadingMore.value) "加载中" else "加载更多")
        }
    }
}

// Loads the next page of the user's galleries and appends the ones not listed yet.
private fun loadMore(
    session: AndroidUserSession,
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    page: MutableState<Int>,
    api: InkakoApi,
    galleries: MutableState<List<RemoteUserGallery>>,
) {
    // The call is a no-op while a request is running or once the server has reported no further
    // pages.
    if (loadingMore.value || !hasMore.value) return
    loadingMore.value = true
    errorMessage.value = ""
    scope.launch {
        // The next page is computed from the current page inside the coroutine. After
        // deleteAllGalleries resets page to 1, this requests page 2.
        val nextPage = page.value + 1
        runCatching { api.myUserGalleries(session.token, nextPage) }
            .onSuccess { result ->
                galleries.value = (galleries.value + result.items).distinctBy { it.id }
                hasMore.value = result.more
                // page only advances on success, so a retry after a failure asks for the same page
                // again.
                page.value = nextPage
            }
            .onFailure { errorMessage.value = it.message ?: "加载失败" }
        // The flag is reset on success and failure alike, which enables the button again.
        loadingMore.value = false
    }
}
