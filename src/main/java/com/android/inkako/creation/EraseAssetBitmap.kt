package com.android.inkako.creation

import android.graphics.Bitmap

/**
 * Applies the eraser strokes to the bitmap already held in assetState.
 */
internal fun eraseAssetBitmap(
    assetState: CreativeAssetLoadState,
    strokes: List<CreativeEraserStroke>
): Bitmap {
    return eraseCreativeImage(assetState.bitmap, strokes)
}
