/*
 * Loads a font scheme's preview bitmap from its previewUrl; the result may be null.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

suspend fun loadCreativeFontSample(
    repository: CreativeFontRepository,
    scheme: CreativeFontScheme
): Bitmap? {

    return repository.loadPreviewBitmap(
        scheme.previewUrl
    )
}
