package com.android.inkako

import android.content.Context

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

/**
 * Confirm action for deleting every gallery. It passes the paging, loading and error state to the
 * delete along with the list.
 */
private class DeleteAllButton(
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
                    // The confirmation flag is reset before the bulk delete is invoked. The prompt
                    // is then hidden even if the delete fails.
                    setShowDeleteAllConfirmation(showDeleteAllConfirmation, false)
                    deleteAllGalleries(session, scope, deletingAll, errorMessage, api, deletingIds, galleries, context, page, hasMore, loading)
                }
            },
            content = ComposableSingletonsMainActivityKt.lambda_41,
        )
    }
}
