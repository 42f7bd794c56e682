package com.android.inkako.creation

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Decoded project asset bitmaps keyed by "projectId/fileName". The budget is 48 × 1,024 KB and
 * entries are sized in kilobytes; LruCache synchronizes every call, so stores on several threads
 * may share one instance.
 */
internal class AssetBitmapCache : LruCache<String, Bitmap>(ASSET_BITMAP_CACHE_KILOBYTES) {
    override fun sizeOf(key: String, value: Bitmap): Int {
        // Tiny bitmaps count as at least 1 so the entry count stays bounded.
        return (value.allocationByteCount / 1_024).coerceAtLeast(1)
    }

    private companion object {
        const val ASSET_BITMAP_CACHE_KILOBYTES = 48 * 1_024
    }
}
