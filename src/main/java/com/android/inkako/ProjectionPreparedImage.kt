/*
 * Holds a preview bitmap with its encoded bytes; equality compares the array by reference.
 */
package com.android.inkako

import android.graphics.Bitmap

data class ProjectionPreparedImage(
    val previewBitmap: Bitmap,
    val encodedData: ByteArray
)
