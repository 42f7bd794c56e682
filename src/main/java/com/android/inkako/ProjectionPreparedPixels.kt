/*
 * Holds a preview bitmap with per-pixel code bytes; equality compares the array by reference.
 */
package com.android.inkako

import android.graphics.Bitmap

data class ProjectionPreparedPixels(
    val previewBitmap: Bitmap,
    val pixelCodes: ByteArray
)
