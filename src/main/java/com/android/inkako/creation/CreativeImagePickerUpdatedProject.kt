package com.android.inkako.creation

import android.graphics.Bitmap

/**
 * Adds the image at natural size under a fixed source name.
 */
internal suspend fun creativeImagePickerUpdatedProject(
    store: CreativeProjectStore,
    sourceProject: CreativeProjectRecord,
    bitmap: Bitmap,
): CreativeProjectRecord = store.addImageBlock(
    sourceProject = sourceProject,
    bitmap = bitmap,
    sourceName = "图片",
    placementMode = CreativeImagePlacementMode.NaturalSize,
)
