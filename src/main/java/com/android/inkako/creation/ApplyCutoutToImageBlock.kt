/*
 * Removes an image block's background off the main thread and commits the result. The steps run in
 * order: snapshot the project, find the block, load its bitmap on IO, process on Default, save on
 * IO, then merge into the current project. Every return path clears cutoutProcessingBlockId and
 * sets status.
 */
package com.android.inkako.creation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyCutoutToImageBlock(
    commitProjectChange: (CreativeProjectRecord) -> Unit,
    block: CreativeProjectBlock,
    latestProject: State<CreativeProjectRecord>,
    cutoutProcessingBlockId: MutableState<String?>,
    status: MutableState<String>,
    store: CreativeProjectStore
) {
    val sourceProject = latestProject.value
    // Looked up in the snapshot by id and image kind, so a block deleted or changed meanwhile
    // stops here.
    val currentBlock = sourceProject.blocks.firstOrNull { item ->
        item.id == block.id && item.kind == "image"
    } ?: run {
        cutoutProcessingBlockId.value = null
        status.value = "图片文件已丢失，请先替换图片"
        return
    }
    val source = withContext(Dispatchers.IO) {
        loadSourceBlockBitmap(store, sourceProject, currentBlock)
    } ?: run {
        cutoutProcessingBlockId.value = null
        status.value = "图片文件已丢失，请先替换图片"
        return
    }
    val processed = withContext(Dispatchers.Default) {
        removeBlockBackground(source)
    }
    // Saved against the snapshot rather than the latest project; the merge below reconciles the
    // two.
    val updatedProject = withContext(Dispatchers.IO) {
        saveCutoutProcessedImage(store, sourceProject, block, processed)
    }
    // The project may have changed while processing, so merge into the latest state
    commitProjectChange(
        mergeAsyncProcessedImageProject(
            latestProject.value,
            sourceProject,
            block.id,
            updatedProject
        )
    )
    cutoutProcessingBlockId.value = null
    status.value = "抠图完成"
}
