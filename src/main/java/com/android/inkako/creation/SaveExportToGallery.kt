/*
 * Saves a rendered bitmap to the gallery, labelled with the project's title, using the application
 * context, and returns the resulting Uri.
 */
package com.android.inkako.creation

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal suspend fun saveExportToGallery(
    context: Context,
    rendered: Bitmap,
    sourceProject: CreativeProjectRecord,
): Uri = saveCreativeCanvasToGallery(
    context = context.applicationContext,
    bitmap = rendered,
    projectTitle = sourceProject.title,
)
