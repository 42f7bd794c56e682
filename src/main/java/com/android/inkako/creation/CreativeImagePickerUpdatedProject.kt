/*
 * Asks the store to add the bitmap as a natural-size image block, returning the project that the
 * picker then merges.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

internal suspend fun creativeImagePickerUpdatedProject(
    store: CreativeProjectStore,
    sourceProject: CreativeProjectRecord,
    bitmap: Bitmap,
): CreativeProjectRecord = store.addImageBlock(
    project = sourceProject,
    bitmap = bitmap,
    titlePrefix = "图片",
    placementMode = CreativeImagePlacementMode.NaturalSize,
)
