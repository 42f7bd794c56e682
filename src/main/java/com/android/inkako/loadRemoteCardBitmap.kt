package com.android.inkako

import android.graphics.Bitmap

// Falls back to a locally drawn card bitmap when the remote image cannot be loaded.
internal suspend fun loadRemoteCardBitmap(
    api: InkakoApi,
    card: RemoteCard,
    maximumEdge: Int,
): Bitmap {
    // maximumEdge limits only the remote image, not the drawn fallback.
    return api.loadBitmap(card.imageUrl, maximumEdge) ?: createRemoteCardBitmap(card)
}
