/*
 * Persists an eraser result through the same store call as cutouts, returning the updated project
 * record.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

internal fun saveErasedProcessedImage(
    store: CreativeProjectStore,
    sourceProject: CreativeProjectRecord,
    block: CreativeProjectBlock,
    processed: Bitmap
): CreativeProjectRecord {
    return store.saveProcessedImage(sourceProject, block.id, processed)
}
