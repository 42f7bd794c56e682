/*
 * Renders the full-width load-more button at the end of the image grid and runs the next-page
 * request behind it. The button is disabled while a page loads or the gallery is being cleared.
 * The action also returns early while loading or when no more pages exist. A request sets
 * loadingMore, clears errorMessage and fetches page + 1. On success it merges the results into
 * images, stores the server's more flag and advances page; on failure only errorMessage changes.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadMoreItem(
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val page: MutableState<Int>,
    private val api: InkakoApi,
    private val gallery: RemoteUserGallery,
    private val session: AndroidUserSession,
    private val images: MutableState<List<RemoteUserGalleryImage>>,
    private val errorMessage: MutableState<String>,
    private val clearing: MutableState<Boolean>,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope) {
        // The remembered action does not read clearing, which only affects enabled below.
        OutlinedButton(
            onClick = remember(
                loadingMore,
                hasMore,
                scope,
                page,
                api,
                gallery,
                session,
                images,
                errorMessage,
            ) {
                LoadMoreAction(
                    scope = scope,
                    loadingMore = loadingMore,
                    hasMore = hasMore,
                    page = page,
                    api = api,
                    gallery = gallery,
                    session = session,
                    images = images,
                    errorMessage = errorMessage,
                )
            },
            enabled = !loadingMore.value && !clearing.value,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(14.dp),
            content = { LoadMoreButtonLabel(loadingMore)(this) },
        )
    }
}

// Loads the next page of the gallery's images and appends the ones not shown yet.
internal class LoadMoreAction(
    private val scope: CoroutineScope,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val api: InkakoApi,
    private val gallery: RemoteUserGallery,
    private val session: AndroidUserSession,
    private val images: MutableState<List<RemoteUserGalleryImage>>,
    private val errorMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // This guard works alongside enabled, so a repeat tap that lands before the button redraws
        // still sends only one request.
        if (loadingMore.value || !hasMore.value) return
        loadingMore.value = true
        errorMessage.value = ""
        scope.launch {
            // Example: with page at 2, page 3 is requested, and page becomes 3 only if that
            // request succeeds, so a failed page is requested again on the next tap.
            val nextPage = page.value + 1
            runCatching { api.userGalleryImages(gallery.id, session.token, nextPage) }
                .onSuccess { result ->
                    images.value = (images.value + result.items).distinctBy { it.id }
                    hasMore.value = result.more
                    page.value = nextPage
                }
                .onFailure { errorMessage.value = it.message ?: "加载失败" }
            // Reset after either outcome so the button can be used again.
            loadingMore.value = false
        }
    }
}
