/*
 * Loads a bitmap for a local album URI at the target size and wraps it as a thumbnail state.
 */
package com.android.inkako.gallery

import android.content.Context

internal suspend fun loadLocalThumbnailState(
    context: Context,
    uriString: String,
    targetSize: Int
): LocalThumbnailState {
    // The loader gets the application context, not a possibly shorter-lived caller context.
    val applicationContext = context.applicationContext
    val bitmap = loadLocalAlbumThumbnail(
        context = applicationContext,
        uriString = uriString,
        targetSize = targetSize
    )
    // Any null result becomes Inaccessible.
    return if (bitmap != null) {
        LocalThumbnailState.Ready(bitmap)
    } else {
        LocalThumbnailState.Inaccessible
    }
}
