/*
 * Adds a picked image to the current project. It sizes the decode limit from the canvas, decodes
 * the uri on the IO dispatcher, persists a new image block through the store, then merges the
 * result with the latest project and commits it. A failed decode only sets a status message.
 */
package com.android.inkako.creation

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun creativeImagePickerAction(
    commitProjectChange: (CreativeProjectRecord) -> Unit,
    latestProject: State<CreativeProjectRecord>,
    context: Context,
    uri: Uri,
    status: MutableState<String>,
    store: CreativeProjectStore,
    panel: MutableState<CreativeEditorPanel>,
) {
    val maximumEdge = CreativeCanvasImageLoader.maximumEdgeForCanvas(
        canvasWidth = latestProject.value.canvasWidth,
        canvasHeight = latestProject.value.canvasHeight,
    )
    val bitmap = withContext(Dispatchers.IO) {
        creativeImagePickerBitmap(context = context, uri = uri, maximumEdge = maximumEdge)
    }
    if (bitmap == null) {
        status.value = "图片读取失败"
    } else {
        // This snapshot is captured before the store call so the merge can separate the store's
        // additions from concurrent edits.
        val sourceProject = latestProject.value
        val updated = withContext(Dispatchers.IO) {
            creativeImagePickerUpdatedProject(
                store = store,
                sourceProject = sourceProject,
                bitmap = bitmap,
            )
        }
        // The project may have been edited while the image was being added; merge into the latest state.
        commitProjectChange(
            mergeAsyncAddedImageProject(
                latest = latestProject.value,
                source = sourceProject,
                persisted = updated,
            )
        )
        // The panel switches to properties only after a successful add.
        panel.value = CreativeEditorPanel.Properties
    }
}
