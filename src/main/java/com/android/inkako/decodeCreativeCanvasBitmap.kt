/*
 * Decodes the image at a URI into a bitmap bounded by maximumEdge via CreativeCanvasImageLoader,
 * returning null when it fails.
 */
package com.android.inkako

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.android.inkako.creation.CreativeCanvasImageLoader

internal suspend fun decodeCreativeCanvasBitmap(
    context: Context,
    uri: Uri,
    maximumEdge: Int,
): Bitmap? {
    return CreativeCanvasImageLoader.decode(context.applicationContext, uri, maximumEdge)
}
