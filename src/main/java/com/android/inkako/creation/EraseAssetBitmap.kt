package com.android.inkako.creation

import android.graphics.Bitmap

/**
 * Applies the eraser strokes to the bitmap already held in assetState.
 */
internal fun eraseAssetBitmap(
    assetState: CreativeAssetLoadState,
    strokes: List<CreativeEraserStroke>
): Bitmap {
    // The eraser only runs once the asset has loaded; a missing bitmap throws for the caller.
    return eraseCreativeImage(checkNotNull(assetState.bitmap) { "Image asset is not loaded" }, strokes)
}
