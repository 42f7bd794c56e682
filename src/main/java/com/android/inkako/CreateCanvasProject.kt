/*
 * Builds a new canvas project from an optional source image. The bitmap is prepared against the
 * maximum edge, and the store then creates the project with fit-to-canvas placement. The prepared
 * bitmap is returned alongside the created record, so the caller does not have to prepare it
 * again.
 */
package com.android.inkako

import android.graphics.Bitmap

import com.android.inkako.creation.CreativeCanvasImageLoader
import com.android.inkako.creation.CreativeDeviceCanvasSnapshot
import com.android.inkako.creation.CreativeImagePlacementMode
import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore

internal fun createCanvasProject(
    bitmap: Bitmap?,
    store: CreativeProjectStore,
    title: String,
    device: CreativeDeviceCanvasSnapshot,
    maximumEdge: Int,
): Pair<Bitmap?, CreativeProjectRecord> {
    // Scale the source image down to the maximum edge before it becomes the canvas background.
    val preparedBitmap = bitmap?.let { loadedBitmap ->
        CreativeCanvasImageLoader.prepare(loadedBitmap, maximumEdge)
    }
    // A null bitmap skips preparation and reaches the store as null.
    return preparedBitmap to store.createProject(
        title,
        device,
        preparedBitmap,
        CreativeImagePlacementMode.FitCanvas,
    )
}
