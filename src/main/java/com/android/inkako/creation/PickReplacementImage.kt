/*
 * Decodes a picked image on the IO dispatcher, limited to a maximum edge derived from the
 * project's canvas size, and has the store replace one image block with it. The project is read
 * from latestProject again after each suspension, so edits made during decoding or persisting go
 * through the merge instead of being overwritten. If decoding yields null, only the status text
 * changes.
 */
package com.android.inkako.creation

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickReplacementImage(
    commitProjectChange: (CreativeProjectRecord) -> Unit,
    blockId: String,
    latestProject: State<CreativeProjectRecord>,
    context: Context,
    uri: Uri,
    status: MutableState<String>,
    store: CreativeProjectStore,
    panel: MutableState<CreativeEditorPanel>
) {
    val maxEdge = CreativeCanvasImageLoader.maximumEdgeForCanvas(
        canvasWidth = latestProject.value.canvasWidth,
        canvasHeight = latestProject.value.canvasHeight
    )
    val bitmap = withContext(Dispatchers.IO) {
        creativeReplacementBitmap(context, uri, maxEdge)
    }
    if (bitmap == null) {
        status.value = "图片读取失败"
    } else {
        // This snapshot is taken after decoding. It is the input to the store, and also the source
        // the merge compares with the project that is current once persisting returns.
        val pickedProject = latestProject.value
        val updated = withContext(Dispatchers.IO) {
            store.replaceImageBlock(pickedProject, blockId, bitmap)
        }
        commitProjectChange(
            mergeAsyncReplacedImageProject(
                latest = latestProject.value,
                source = pickedProject,
                blockId = blockId,
                persisted = updated
            )
        )
        // The panel switches only on success; after a read failure the user stays where they were.
        panel.value = CreativeEditorPanel.Properties
    }
}
