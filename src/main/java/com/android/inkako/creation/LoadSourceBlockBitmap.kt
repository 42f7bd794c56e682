/*
 * Loads a block's asset bitmap from the store by project id, returning null when absent.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

internal fun loadSourceBlockBitmap(
    store: CreativeProjectStore,
    sourceProject: CreativeProjectRecord,
    sourceBlock: CreativeProjectBlock
): Bitmap? {
    return store.loadAssetBitmap(sourceProject.id, sourceBlock)
}
