package com.android.inkako.gallery

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.android.inkako.creation.CreativeCanvasImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a thumbnail of an album image, its longer side at most [targetSize] pixels, off the main
 * thread. Returns null when the URI can no longer be read (revoked grant, deleted image).
 */
internal suspend fun loadLocalAlbumThumbnail(
    context: Context,
    uriString: String,
    targetSize: Int
): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        CreativeCanvasImageLoader.decode(context, Uri.parse(uriString), targetSize)
    }.getOrNull()
}
