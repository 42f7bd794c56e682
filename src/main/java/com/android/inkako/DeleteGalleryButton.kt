/*
 * Renders a text button that clears the pending deletion and deletes one gallery with its
 * resources in a coroutine. The gallery's id is tracked in the shared deletingIds set while the
 * request runs. A successful delete removes the gallery from the local list without reloading, so
 * page and hasMore stay unchanged.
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

internal class DeleteGalleryButton(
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
                    pendingDeletion.value = null
                    deleteGallery(scope, deletingIds, deletingAll, api, session, context, galleries, gallery)
                }
            },
            content = ButtonLabels.deleteGallery,
        )
    }
}

// Deletes one gallery with its images and drops it from the list; a failure is shown as a toast.
private fun deleteGallery(
    scope: CoroutineScope,
    deletingIds: MutableState<Set<Long>>,
    deletingAll: MutableState<Boolean>,
    api: InkakoApi,
    session: AndroidUserSession,
    context: Context,
    galleries: MutableState<List<RemoteUserGallery>>,
    gallery: RemoteUserGallery,
) {
    // A gallery is skipped during a bulk delete, and also when its id is already in flight, so the
    // same id is never sent twice at once.
    if (deletingAll.value || gallery.id in deletingIds.value) return
    // A new set is assigned rather than changed in place, so Compose sees the state change.
    deletingIds.value = deletingIds.value + gallery.id
    scope.launch {
        runCatching { api.deleteUserGalleryWithResources(gallery.id, session.token) }
            .onSuccess { galleries.value = galleries.value.filterNot { it.id == gallery.id } }
            .onFailure { InkakoToast.makeText(context, it.message ?: "删除失败", InkakoToast.LENGTH_SHORT).show() }
        // The id is removed on both success and failure. For example, {3, 7} becomes {3} after 7
        // finishes, so 7 can be tried again.
        deletingIds.value = deletingIds.value - gallery.id
    }
}
