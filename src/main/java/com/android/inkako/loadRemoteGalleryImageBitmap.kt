/*
 * Fetches a gallery image's bitmap through the API, capped at maximumEdge, returning null
 * unchanged.
 */
package com.android.inkako

import android.graphics.Bitmap

internal suspend fun loadRemoteGalleryImageBitmap(
    api: InkakoApi,
    image: RemoteGalleryImage,
    maximumEdge: Int,
): Bitmap? {
    return api.loadBitmap(image.imageUrl, maximumEdge)
}
