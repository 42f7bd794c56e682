/*
 * Load state of one local thumbnail: still loading, unreadable, or ready with its bitmap.
 */
package com.android.inkako.gallery

import android.graphics.Bitmap

sealed interface LocalThumbnailState {
    data object Loading : LocalThumbnailState

    data object Inaccessible : LocalThumbnailState

    data class Ready(
        val bitmap: Bitmap,
    ) : LocalThumbnailState
}
