/*
 * Erases strokes from a block's loaded image, saves the edited image and commits the updated
 * project. The bitmap is built on Dispatchers.Default and saved on Dispatchers.IO, then merged
 * with whatever the project became during that work.
 */
package com.android.inkako.creation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyEraserAndCommit(
    commitProjectChange: (CreativeProjectRecord) -> Unit,
    block: CreativeProjectBlock,
    latestProject: State<CreativeProjectRecord>,
    assetState: CreativeAssetLoadState,
    strokes: List<CreativeEraserStroke>,
    store: CreativeProjectStore,
    status: MutableState<String>,
) {
    // This snapshot is read before any suspension; it is both the base for the save and the merge
    // source, so it must come first.
    val sourceProjectForSave = latestProject.value
    val bitmap = withContext(Dispatchers.Default) {
        eraseAssetBitmap(assetState, strokes)
    }
    val result = withContext(Dispatchers.IO) {
        saveErasedProcessedImage(store, sourceProjectForSave, block, bitmap)
    }
    // The project may have changed while processing; merge against the current state.
    commitProjectChange(
        mergeAsyncProcessedImageProject(
            latest = latestProject.value,
            source = sourceProjectForSave,
            blockId = block.id,
            persisted = result,
        ),
    )
    status.value = "图片已更新"
}
