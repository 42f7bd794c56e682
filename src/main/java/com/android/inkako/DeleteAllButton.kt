/*
 * Renders a text button that closes the delete-all confirmation and then deletes every gallery the
 * user owns through InkakoApi. The work runs in a coroutine on the given scope and reports through
 * shared MutableState holders that other items also read. deletingAll is set for the whole run and
 * cleared last, so deleteGallery returns early and the load-more button stays disabled until the
 * first page is reloaded. Afterwards galleries, page and hasMore are reset from page 1, whether or
 * not the deletion succeeded.
 */
package com.android.inkako

import android.content.Context

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import com.android.inkako.localization.InkakoToast
import kotlinx.coroutines.launch

internal class DeleteAllButton(
    private val showDeleteAllConfirmation: MutableState<Boolean>,
    private val session: AndroidUserSession,
    private val deletingAll: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: InkakoApi,
    private val deletingIds: MutableState<Set<Long>>,
    private val galleries: MutableState<List<RemoteUserGallery>>,
    private val page: MutableState<Int>,
    private val hasMore: MutableState<Boolean>,
    private val context: Context,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(showDeleteAllConfirmation, session, deletingAll, errorMessage, scope, api, deletingIds, galleries, page, hasMore, context, loading) {
                {
                    // The confirmation is hidden before the work starts, so the dialog closes even
                    // when deleteAllGalleries returns at once because a run is already active.
                    showDeleteAllConfirmation.value = false
                    deleteAllGalleries(session, scope, deletingAll, errorMessage, api, deletingIds, galleries, context, page, hasMore, loading)
                }
            },
            content = ButtonLabels.deleteAllGalleries,
        )
    }
}

// Deletes every gallery of the user, then reads the first page again so the list shows what the
// server still holds, also after a failure part-way.
private fun deleteAllGalleries(
    session: AndroidUserSession,
    scope: CoroutineScope,
    deletingAll: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    api: InkakoApi,
    deletingIds: MutableState<Set<Long>>,
    galleries: MutableState<List<RemoteUserGallery>>,
    context: Context,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    // Repeated clicks are ignored while a run is active, because deletingAll is only reset at the
    // very end of the coroutine.
    if (deletingAll.value) return
    deletingAll.value = true
    // An old message is cleared so that only a failure from this run is shown.
    errorMessage.value = ""
    scope.launch {
        runCatching {
            // Galleries are deleted one by one in list order. The first exception ends the
            // forEach, so the remaining galleries are kept and only that exception's message is
            // stored.
            api.allMyUserGalleries(session.token).forEach { gallery ->
                api.deleteUserGalleryWithResources(gallery.id, session.token)
            }
        }.onSuccess {
            InkakoToast.makeText(context, "已删除全部图册", InkakoToast.LENGTH_SHORT).show()
        }.onFailure {
            errorMessage.value = it.message ?: "删除失败"
        }
        // The per-gallery markers are dropped because single deletes could not run during the bulk
        // run, and the list is replaced below.
        deletingIds.value = emptySet()
        loading.value = true
        // If the reload fails, its error is discarded and galleries keeps the list it had before.
        runCatching { api.myUserGalleries(session.token, 1) }
            .onSuccess { result ->
                galleries.value = result.items
                hasMore.value = result.more
                // The page is reset to 1 so that the next loadMore asks for page 2.
                page.value = 1
            }
        loading.value = false
        // This is cleared only after the reload, so single deletes and load-more cannot act on a
        // list that is out of date.
        deletingAll.value = false
    }
}
