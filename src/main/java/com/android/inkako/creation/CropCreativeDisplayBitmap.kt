/*
 * Gets a block's display bitmap by handing the source and block to croppedCreativeImageBitmap
 * unchanged.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

fun cropCreativeDisplayBitmap(source: Bitmap, block: CreativeProjectBlock): Bitmap {
    return croppedCreativeImageBitmap(source, block)
}
