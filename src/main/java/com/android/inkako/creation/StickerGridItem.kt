/*
 * Renders one sticker thumbnail in a lazy grid and, on click, inserts that sticker into the
 * current creative project. The click launches a coroutine that loads the bitmap sized to the
 * canvas and writes it to the store on the IO dispatcher. It then merges the result with edits
 * made in the meantime and hands the merged project and the new block and project ids to the
 * caller. A shared in-progress sticker id blocks further clicks and drives the thumbnail's loading
 * state.
 */
package com.android.inkako.creation

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun StickerGridItem(
    itemScope: LazyGridItemScope,
    items: List<StickerItem>,
    index: Int,
    api: StickerApi,
    scope: CoroutineScope,
    latestProject: State<CreativeProjectRecord>,
    store: CreativeProjectStore,
    onProjectChange: (CreativeProjectRecord) -> Unit,
    onStatus: (String) -> Unit,
    insertingStickerId: State<String?>,
    setInsertingStickerId: (String?) -> Unit,
    setPendingInsertedBlockId: (String?) -> Unit,
    setPendingInsertedProjectId: (String?) -> Unit,
) {
    val item = items[index]
    // The lambda reads the state holders only when it runs, so the remembered callback always sees
    // their current values.
    val onAdd = remember(item, scope, latestProject, api, store, onProjectChange, onStatus) {
        {
            // Only one insertion may run at a time, and taps are ignored until the marker is
            // cleared.
            if (insertingStickerId.value == null) {
                setInsertingStickerId(item.id)
                scope.launch {
                    // Only a failed insertion clears the in-progress marker here.
                    var handedOff = false
                    try {
                        val baseProject = latestProject.value
                        val targetEdge = CreativeCanvasImageLoader.maximumEdgeForCanvas(
                            baseProject.canvasWidth,
                            baseProject.canvasHeight,
                        )
                        val bitmap = api.bitmap(item.imageUrl, targetEdge)
                            ?: throw IllegalStateException("贴纸图片无法解码")
                        // The project is read again after the download so the snapshot written to
                        // the store includes edits made while waiting.
                        val sourceProject = latestProject.value
                        val updated = withContext(Dispatchers.IO) {
                            addStickerToProject(store, sourceProject, bitmap)
                        }
                        val mergedProject = mergeAsyncAddedImageProject(
                            latest = latestProject.value,
                            source = sourceProject,
                            persisted = updated,
                        )
                        setPendingInsertedBlockId(mergedProject.selectedBlockId)
                        setPendingInsertedProjectId(mergedProject.id)
                        onProjectChange(mergedProject)
                        // On success the marker stays set, and clearing it is left to the caller.
                        handedOff = true
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown rather than reported, and the finally block
                        // still clears the marker.
                        throw error
                    } catch (error: Exception) {
                        setPendingInsertedBlockId(null)
                        setPendingInsertedProjectId(null)
                        onStatus("添加贴纸失败：${error.message ?: "图片载入异常"}")
                    } finally {
                        if (!handedOff) {
                            setInsertingStickerId(null)
                        }
                    }
                }
            }
        }
    }
    StickerThumb(
        item = item,
        api = api,
        enabled = insertingStickerId.value == null,
        loading = insertingStickerId.value == item.id,
        onClick = onAdd,
    )
}
