/*
 * Persists a cutout result through the store under the block's id, returning the updated project
 * record.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

internal fun saveCutoutProcessedImage(
    store: CreativeProjectStore,
    sourceProject: CreativeProjectRecord,
    block: CreativeProjectBlock,
    processed: Bitmap
): CreativeProjectRecord {
    return store.saveProcessedImage(sourceProject, block.id, processed)
}
