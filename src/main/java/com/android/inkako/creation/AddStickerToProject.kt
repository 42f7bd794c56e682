/*
 * Adds a sticker bitmap to a project through the store's image-block call.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

internal fun addStickerToProject(
    store: CreativeProjectStore,
    sourceProject: CreativeProjectRecord,
    bitmap: Bitmap
): CreativeProjectRecord {
    // Uses a fixed label and fit-within-bounds placement.
    return store.addImageBlock(
        sourceProject,
        bitmap,
        "贴纸",
        CreativeImagePlacementMode.FitWithinBounds
    )
}
