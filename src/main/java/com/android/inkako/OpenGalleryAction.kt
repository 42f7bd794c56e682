/*
 * Opens a gallery on click but does nothing while all galleries are being deleted or while this
 * gallery's id is in deletingIds, so a gallery that is being removed cannot be entered.
 */
package com.android.inkako

import androidx.compose.runtime.MutableState

internal class OpenGalleryAction(
    private val gallery: RemoteUserGallery,
    private val onOpenGallery: (RemoteUserGallery) -> Unit,
    private val deletingAll: MutableState<Boolean>,
    private val deletingIds: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        if (
            !deletingAll.value &&
            !gallery.id.let { id -> deletingIds.value.contains(id) }
        ) {
            onOpenGallery(gallery)
        }
    }
}
