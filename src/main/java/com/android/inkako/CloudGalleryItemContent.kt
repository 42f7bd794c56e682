package com.android.inkako

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class CloudGalleryItemContent(
    private val items: List<RemoteUserGallery>,
    private val deletingAll: androidx.compose.runtime.MutableState<Boolean>,
    private val deletingIds: androidx.compose.runtime.MutableState<Set<String>>,
    private val onOpenGallery: (RemoteUserGallery) -> Unit,
    private val pendingDeletion: androidx.compose.runtime.MutableState<RemoteUserGallery?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val gallery = items[index]
        // Reading deletingIds.value here makes the card recompose whenever the set of deleting ids
        // changes.
        CloudGalleryArchiveCard(
            gallery = gallery,
            isDeleting = gallery.id in deletingIds.value,
            onOpen = remember(deletingAll, deletingIds, gallery, onOpenGallery) {
                // The keys are the state holders, not their values, so this action is rebuilt only
                // when the gallery or a holder changes.
                galleryOpenAction(gallery, onOpenGallery, deletingAll, deletingIds)
            },
            onDeleteRequested = remember(gallery) {
                pendingDeletionAction(gallery, pendingDeletion)
            },
        )
    }
}
