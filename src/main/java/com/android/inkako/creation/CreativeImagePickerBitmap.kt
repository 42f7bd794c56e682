/*
 * Decodes the picked uri into a bitmap capped by maximumEdge. The picker action treats a null
 * result as a read failure.
 */
package com.android.inkako.creation

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal suspend fun creativeImagePickerBitmap(
    context: Context,
    uri: Uri,
    maximumEdge: Int,
): Bitmap? = CreativeCanvasImageLoader.decode(
    context = context,
    uri = uri,
    maximumEdge = maximumEdge,
)
