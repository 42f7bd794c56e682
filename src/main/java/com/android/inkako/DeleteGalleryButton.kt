package com.android.inkako

import android.content.Context

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

/**
 * Confirm action for deleting one gallery. It clears the pending selection, then deletes it with
 * the shared deleting state.
 */
private class DeleteGalleryButton(
    private val deletingIds: MutableState<Set<Long>>,
    private val deletingAll: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: InkakoApi,
    private val session: AndroidUserSession,
    private val galleries: MutableState<List<RemoteUserGallery>>,
    private val context: Context,
    private val gallery: RemoteUserGallery,
    private val pendingDeletion: MutableState<RemoteUserGallery?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(deletingIds, deletingAll, scope, api, session, galleries, context, gallery) {
                {
                    // The pending gallery is cleared before the delete is handed off. The prompt
                    // state then no longer points at it, however the delete ends.
                    setPendingDeletion(pendingDeletion, null)
                    deleteGallery(scope, deletingIds, deletingAll, api, session, context, galleries, gallery)
                }
            },
            content = ComposableSingletonsMainActivityKt.lambda_38,
        )
    }
}
