/*
 * Decodes a replacement image from the uri, capped by maximumEdge, using the same loader call as
 * the picker.
 */
package com.android.inkako.creation

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal suspend fun creativeReplacementBitmap(
    context: Context,
    uri: Uri,
    maximumEdge: Int,
): Bitmap? = CreativeCanvasImageLoader.decode(
    context = context,
    uri = uri,
    maximumEdge = maximumEdge,
)
