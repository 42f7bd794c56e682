/*
 * Loads a block's asset bitmap from the project store and returns the store's nullable result as
 * it is.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

internal fun loadCreativeAssetBitmap(
    store: CreativeProjectStore,
    projectId: String,
    block: CreativeProjectBlock
): Bitmap? = store.loadAssetBitmap(projectId, block)
