/*
 * Limits requested image edges to the canvas decode range and builds memory-cache keys, so one URL
 * at different sizes is cached separately.
 */
package com.android.inkako.creation

internal object StickerImageCachePolicy {
    const val THUMBNAIL_MAX_EDGE = 192

    fun normalizeMaximumEdge(requestedMaximumEdge: Int): Int {
        return requestedMaximumEdge.coerceIn(1, CreativeCanvasImageLoader.MAX_CANVAS_DECODE_EDGE)
    }

    fun memoryKey(url: String, maximumEdge: Int): String {
        return "${normalizeMaximumEdge(maximumEdge)}|$url"
    }
}
