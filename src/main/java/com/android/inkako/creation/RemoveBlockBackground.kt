/*
 * Background-removal step that hands the whole bitmap to removeCreativeImageBackground.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

internal fun removeBlockBackground(source: Bitmap): Bitmap {
    return removeCreativeImageBackground(source)
}
