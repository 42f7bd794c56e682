/*
 * Persists and edits creative canvas projects, each kept as a project.json file plus an assets
 * folder of encoded images under the app's private files directory. Editing methods take an
 * immutable CreativeProjectRecord and return a changed copy, so callers must pass each result to
 * saveProject to make it durable. Image-adding methods are the exception: they write the image
 * file to disk at once, and discardUnsavedChanges later deletes asset files that the last saved
 * record does not reference. Disk access for one project is serialised through a per-project lock,
 * and decoded bitmaps are kept in a shared cache keyed by "projectId/fileName".
 */
package com.android.inkako.creation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import org.json.JSONObject

/**
 * Holds no project state of its own beyond the lock map and the bitmap cache, so one instance can
 * serve several screens as long as they pass records back in.
 */
internal class CreativeProjectStore(
    private val context: Context,
) {
    /**
     * Every project lives in a subfolder of this directory named by its id, which is why
     * deleteProject and discardUnsavedChanges reject ids containing path separators.
     */
    private val rootDir = File(context.filesDir, "creative-projects")
    private val fontRepository = CreativeFontRepository(context)
    /**
     * Maps each project id to a monitor object; entries are created on first use and never
     * removed, so the same id always gets the same lock.
     */
    private val projectFileLocks = ConcurrentHashMap<String, Any>()
    /**
     * Keys are built by assetCacheKey as "projectId/fileName", which lets the eviction helpers
     * select one project's entries by prefix.
     */
    private val assetBitmapCache = AssetBitmapCache()

    fun resolveTextTypeface(block: CreativeProjectBlock): Typeface {
        return fontRepository.resolveTypeface(block)
    }

    /**
     * Resolves a typeface for both the old and new block state so the layout code can measure text
     * before and after the edit.
     */
    fun reflowTextBlock(
        project: CreativeProjectRecord,
        previous: CreativeProjectBlock,
        updated: CreativeProjectBlock,
    ): CreativeProjectBlock {
        return CreativeTextLayout.reflowAfterMutation(
            previous = previous,
            updated = updated,
            canvasWidth = project.canvasWidth,
            canvasHeight = project.canvasHeight,
            previousTypeface = resolveTextTypeface(previous),
            updatedTypeface = resolveTextTypeface(updated),
        )
    }

    fun createProject(
        title: String,
        device: CreativeDeviceCanvasSnapshot?,
        initialBitmap: Bitmap? = null,
        placementMode: CreativeImagePlacementMode = CreativeImagePlacementMode.FitCanvas,
    ): CreativeProjectRecord {
        // createdAt and updatedAt share one timestamp so a fresh project sorts by its creation
        // time in listProjects.
        val now = System.currentTimeMillis()
        // With no device, or a device reporting non-positive sizes, this yields 384x540, giving
        // printImageWidth 384, direction "vertical" and a 540x540 page.
        val canvas = canvasSizeForDevice(device)
        val project = CreativeProjectRecord(
            id = UUID.randomUUID().toString(),
            title = title.ifBlank { "Inkako 创作" },
            createdAt = now,
            updatedAt = now,
            printDeviceType = device?.displayName.orEmpty(),
            printProtocol = device?.transportType?.takeIf { it.isNotBlank() } ?: "nfc",
            printImageWidth = minOf(canvas.first, canvas.second),
            printBlockSize = 240,
            canvasDirection = if (canvas.first >= canvas.second) "horizontal" else "vertical",
            canvasPageWidth = maxOf(canvas.first, canvas.second).toDouble(),
            canvasPageHeight = maxOf(canvas.first, canvas.second).toDouble(),
            selectedBlockId = "",
            nextBlockIndex = 1,
            blocks = emptyList(),
        )
        // The initial image becomes block-1 and is written to disk immediately, even though the
        // project itself is not saved here.
        return if (initialBitmap != null) addImageBlock(project, initialBitmap, "图片", placementMode) else project
    }

    fun saveProject(project: CreativeProjectRecord): CreativeProjectRecord {
        // The timestamp is refreshed on every save, so the returned record, not the argument, is
        // the one to keep.
        val normalized = project.copy(updatedAt = System.currentTimeMillis())
        return withProjectFileLock(normalized.id) {
            val dir = projectDir(normalized.id).also { it.mkdirs() }
            val file = File(dir, "project.json")
            // A random temporary name lets the write fail or be interrupted without ever
            // truncating the existing project.json.
            val temporaryFile = File(dir, ".project-${UUID.randomUUID()}.tmp")
            try {
                temporaryFile.writeText(normalized.toJson().toString(), Charsets.UTF_8)
                try {
                    // Replacing the file by a single atomic rename means readers see either the
                    // old or the new JSON, never a partial one.
                    Files.move(
                        temporaryFile.toPath(),
                        file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    // Filesystems that cannot rename atomically still get the replace, just
                    // without the all-or-nothing guarantee.
                    Files.move(
                        temporaryFile.toPath(),
                        file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
            } finally {
                // After a successful move the temporary file no longer exists and this does
                // nothing; after a failed write or move it removes the leftover file while the
                // exception propagates.
                temporaryFile.delete()
            }
            normalized
        }
    }

    fun loadProject(projectId: String): CreativeProjectRecord? {
        val file = File(projectDir(projectId), "project.json")
        // A missing file means no saved project, and any read or JSON parsing failure is also
        // reported as null rather than thrown.
        if (!file.exists()) return null
        return runCatching { JSONObject(file.readText(Charsets.UTF_8)).toCreativeProjectRecord() }.getOrNull()
    }

    fun listProjects(): List<CreativeProjectRecord> {
        if (!rootDir.exists()) return emptyList()
        // Folders whose project.json is absent or unreadable are skipped, and the rest are ordered
        // most recently saved first.
        return rootDir.listFiles()
            ?.asSequence()
            ?.filter { it.isDirectory }
            ?.mapNotNull { loadProject(it.name) }
            ?.sortedByDescending { it.updatedAt }
            ?.toList()
            .orEmpty()
    }

    fun deleteProject(projectId: String): Boolean {
        val safeProjectId = projectId.trim()
        // Blank ids or ids with a slash or backslash are refused so the resolved folder cannot lie
        // outside rootDir.
        if (safeProjectId.isEmpty() || safeProjectId.contains('/') || safeProjectId.contains('\\')) return false
        return withProjectFileLock(safeProjectId) {
            val dir = projectDir(safeProjectId)
            // A folder that is already gone counts as a successful delete.
            val deleted = !dir.exists() || dir.deleteRecursively()
            // Cached bitmaps are dropped even when recursive deletion fails partway, so stale
            // images are not shown afterwards.
            evictProjectBitmaps(safeProjectId)
            deleted
        }
    }

    /**
     * Rolls the on-disk state back to savedBaseline: project.json is left as it is and only asset
     * files and cache entries are pruned.
     */
    fun discardUnsavedChanges(projectId: String, savedBaseline: CreativeProjectRecord?) {
        val safeProjectId = projectId.trim()
        if (safeProjectId.isEmpty() || safeProjectId.contains('/') || safeProjectId.contains('\\')) return
        withProjectFileLock(safeProjectId) {
            val projectDir = projectDir(safeProjectId)
            // A null baseline means the project was never saved, so the whole folder, including
            // images written by addImageBlock, is removed.
            if (savedBaseline == null) {
                if (projectDir.exists()) projectDir.deleteRecursively()
                evictProjectBitmaps(safeProjectId)
                return@withProjectFileLock
            }
            // A baseline for a different project is ignored rather than used to prune this
            // project's assets.
            if (savedBaseline.id != safeProjectId) return@withProjectFileLock
            if (!projectDir.exists()) {
                evictProjectBitmaps(safeProjectId)
                return@withProjectFileLock
            }

            // For example, if the baseline references a.jpg and the assets folder holds a.jpg and
            // b.png, only b.png is deleted.
            val savedAssetNames = savedBaseline.blocks.mapNotNull { it.imageFileName }.toSet()
            val assetsDir = assetDir(safeProjectId)
            assetsDir.listFiles()?.forEach { file ->
                if (file.isFile && file.name !in savedAssetNames) {
                    file.delete()
                }
            }
            // The folder is listed again after deleting so the cache keeps only files that really
            // survived on disk.
            val retainedAssetNames = assetsDir.listFiles()
                ?.asSequence()
                ?.filter { it.isFile && it.name in savedAssetNames }
                ?.mapTo(mutableSetOf()) { it.name }
                .orEmpty()
            evictProjectBitmapsExcept(safeProjectId, retainedAssetNames)
        }
    }

    fun addTextBlock(project: CreativeProjectRecord): CreativeProjectRecord {
        val index = project.nextBlockIndex
        // The seed box is 260x58 clamped to the canvas; on a 384x540 canvas it starts at x 62, y
        // 241, centred.
        val seededWidth = min(260.0, project.canvasWidth.toDouble())
        val seededHeight = min(58.0, project.canvasHeight.toDouble())
        val block = CreativeProjectBlock(
            kind = "text",
            id = "block-$index",
            title = "文本 $index",
            text = "",
            imageUri = "",
            imageAssetId = null,
            imageFileName = null,
            imageMimeType = null,
            x = (project.canvasWidth - seededWidth) / 2.0,
            y = (project.canvasHeight - seededHeight) / 2.0,
            width = seededWidth,
            height = seededHeight,
            align = "center",
            size = "normal",
            font = "standard",
            fontId = "system-default",
            fontFamily = "System",
            graphicsFontFamily = "",
            fontSizePx = CreativeTextLayout.adaptiveFontSize(project.canvasWidth, project.canvasHeight),
            rotation = 0.0,
            isBold = false,
            isItalic = false,
            hasLine = false,
            textColorHex = "#111111",
            imageFilterStyle = null,
            imageBrightness = null,
            imageContrast = null,
            imageSaturation = null,
            imageWarmth = null,
            imageFlipHorizontal = false,
            imageFlipVertical = false,
            imageCropX = null,
            imageCropY = null,
            imageCropWidth = null,
            imageCropHeight = null,
        )
        // The seeded frame is only a starting point; the natural frame computed from the text,
        // font size and typeface is what gets appended.
        val styledBlock = CreativeTextLayout.applyNaturalFrame(
            block = block,
            canvasWidth = project.canvasWidth,
            canvasHeight = project.canvasHeight,
            typeface = resolveTextTypeface(block),
        )
        // New blocks go to the end of the list, which moveSelectedToEdge treats as the front, and
        // become selected; nextBlockIndex only grows, so "block-N" ids are not reused after
        // deletes.
        return project.copy(
            selectedBlockId = styledBlock.id,
            nextBlockIndex = index + 1,
            blocks = project.blocks + styledBlock,
        )
    }

    fun addImageBlock(
        project: CreativeProjectRecord,
        bitmap: Bitmap,
        titlePrefix: String,
        placementMode: CreativeImagePlacementMode,
    ): CreativeProjectRecord {
        // The bitmap is scaled against a limit derived from the canvas size before it is stored,
        // so the file on disk and the cached bitmap match the prepared image.
        val normalizedBitmap = CreativeCanvasImageLoader.prepare(
            bitmap = bitmap,
            maximumEdge = CreativeCanvasImageLoader.maximumEdgeForCanvas(project.canvasWidth, project.canvasHeight),
        )
        // The asset file is written before the block exists; if the returned record is never
        // saved, discardUnsavedChanges is what removes the file.
        val asset = saveImageAsset(project.id, normalizedBitmap)
        val index = project.nextBlockIndex
        // The frame uses the prepared bitmap's size, so placement reflects the image that was
        // actually stored.
        val frame = creativeImageFrame(
            canvasWidth = project.canvasWidth.toDouble(),
            canvasHeight = project.canvasHeight.toDouble(),
            imageWidth = normalizedBitmap.width.toDouble(),
            imageHeight = normalizedBitmap.height.toDouble(),
            placementMode = placementMode,
        )
        val block = CreativeProjectBlock(
            kind = "image",
            id = "block-$index",
            title = "$titlePrefix $index",
            text = "",
            imageUri = "inkako-asset://${asset.id}",
            imageAssetId = asset.id,
            imageFileName = asset.fileName,
            imageMimeType = asset.mimeType,
            x = frame.x,
            y = frame.y,
            width = frame.width,
            height = frame.height,
            align = "center",
            size = "normal",
            font = "standard",
            fontId = "system-default",
            fontFamily = "System",
            graphicsFontFamily = "",
            fontSizePx = 24.0,
            rotation = 0.0,
            isBold = false,
            isItalic = false,
            hasLine = false,
            textColorHex = null,
            imageFilterStyle = "original",
            imageBrightness = 0.0,
            imageContrast = 1.0,
            imageSaturation = 1.0,
            imageWarmth = 0.0,
            imageFlipHorizontal = false,
            imageFlipVertical = false,
            imageCropX = null,
            imageCropY = null,
            imageCropWidth = null,
            imageCropHeight = null,
        )
        return project.copy(
            selectedBlockId = block.id,
            nextBlockIndex = index + 1,
            blocks = project.blocks + block,
        )
    }

    /**
     * Brush blocks always span the whole canvas from the origin, so stroke points can be stored in
     * canvas coordinates.
     */
    fun addBrushBlock(project: CreativeProjectRecord): CreativeProjectRecord {
        val index = project.nextBlockIndex
        val block = CreativeProjectBlock(
            kind = "brush",
            id = "block-$index",
            title = "画笔 $index",
            text = "",
            imageUri = "",
            imageAssetId = null,
            imageFileName = null,
            imageMimeType = null,
            x = 0.0,
            y = 0.0,
            width = project.canvasWidth.toDouble(),
            height = project.canvasHeight.toDouble(),
            align = "center",
            size = "normal",
            font = "standard",
            fontId = "system-default",
            fontFamily = "System",
            graphicsFontFamily = "",
            fontSizePx = 0.0,
            rotation = 0.0,
            isBold = false,
            isItalic = false,
            hasLine = false,
            textColorHex = null,
            imageFilterStyle = null,
            imageBrightness = null,
            imageContrast = null,
            imageSaturation = null,
            imageWarmth = null,
            imageFlipHorizontal = false,
            imageFlipVertical = false,
            imageCropX = null,
            imageCropY = null,
            imageCropWidth = null,
            imageCropHeight = null,
            brushStrokes = emptyList(),
        )
        return project.copy(
            selectedBlockId = block.id,
            nextBlockIndex = index + 1,
            blocks = project.blocks + block,
        )
    }

    fun appendBrushStroke(
        project: CreativeProjectRecord,
        blockId: String,
        stroke: CreativeBrushStroke,
    ): CreativeProjectRecord {
        // Strokes with no points are dropped here so they never reach the stroke list or undo
        // history.
        if (stroke.points.isEmpty()) return project
        // Locked blocks and blocks of other kinds come back unchanged through updateBlock and the
        // kind check.
        return updateBlock(project, blockId) { block ->
            if (block.kind != "brush") block else block.copy(brushStrokes = block.brushStrokes + stroke)
        }
    }

    fun undoLastBrushStroke(project: CreativeProjectRecord, blockId: String): CreativeProjectRecord {
        return updateBlock(project, blockId) { block ->
            if (block.kind != "brush" || block.brushStrokes.isEmpty()) block else block.copy(brushStrokes = block.brushStrokes.dropLast(1))
        }
    }

    fun clearBrushStrokes(project: CreativeProjectRecord, blockId: String): CreativeProjectRecord {
        return updateBlock(project, blockId) { block ->
            if (block.kind != "brush") block else block.copy(brushStrokes = emptyList())
        }
    }

    fun replaceImageBlock(
        project: CreativeProjectRecord,
        blockId: String,
        bitmap: Bitmap,
    ): CreativeProjectRecord {
        // Unknown ids, non-image blocks and locked blocks all return the project unchanged, but
        // only after this check, so no asset is written for them.
        val block = project.blocks.firstOrNull { it.id == blockId && it.kind == "image" } ?: return project
        if (block.isLocked) return project
        val normalizedBitmap = CreativeCanvasImageLoader.prepare(
            bitmap = bitmap,
            maximumEdge = CreativeCanvasImageLoader.maximumEdgeForCanvas(project.canvasWidth, project.canvasHeight),
        )
        val asset = saveImageAsset(project.id, normalizedBitmap)
        // A width of 1 or less is treated as unset, and the width the image would have at natural
        // size is used instead.
        val targetWidth = if (block.width > 1.0) {
            block.width
        } else {
            creativeImageFrame(
                canvasWidth = project.canvasWidth.toDouble(),
                canvasHeight = project.canvasHeight.toDouble(),
                imageWidth = normalizedBitmap.width.toDouble(),
                imageHeight = normalizedBitmap.height.toDouble(),
                placementMode = CreativeImagePlacementMode.NaturalSize,
            ).width
        }
        // Height follows the new image's aspect ratio and is at least 24. For example, a 200-wide
        // block centred at (150, 150) with a 400x300 image becomes 200x150 at x 50, y 75.
        val targetHeight = (targetWidth * normalizedBitmap.height / maxOf(normalizedBitmap.width, 1))
            .coerceAtLeast(24.0)
        val centerX = block.x + block.width / 2.0
        val centerY = block.y + block.height / 2.0
        // Keep the block centred where it was while adopting the new image's aspect ratio.
        return project.replaceCreativeBlock(
            block.copy(
                imageUri = "inkako-asset://${asset.id}",
                imageAssetId = asset.id,
                imageFileName = asset.fileName,
                imageMimeType = asset.mimeType,
                x = centerX - targetWidth / 2.0,
                y = centerY - targetHeight / 2.0,
                width = targetWidth,
                height = targetHeight,
                imageCropX = null,
                imageCropY = null,
                imageCropWidth = null,
                imageCropHeight = null,
            ),
        )
    }

    /**
     * Unlike replaceImageBlock, the frame, crop and adjustments are kept and only the stored asset
     * is swapped.
     */
    fun saveProcessedImage(
        project: CreativeProjectRecord,
        blockId: String,
        bitmap: Bitmap,
    ): CreativeProjectRecord {
        val block = project.blocks.firstOrNull { it.id == blockId && it.kind == "image" } ?: return project
        if (block.isLocked) return project
        val normalizedBitmap = CreativeCanvasImageLoader.prepare(
            bitmap = bitmap,
            maximumEdge = CreativeCanvasImageLoader.maximumEdgeForCanvas(project.canvasWidth, project.canvasHeight),
        )
        val asset = saveImageAsset(project.id, normalizedBitmap)
        return project.replaceCreativeBlock(
            block.copy(
                imageUri = "inkako-asset://${asset.id}",
                imageAssetId = asset.id,
                imageFileName = asset.fileName,
                imageMimeType = asset.mimeType,
            ),
        )
    }

    /**
     * Central edit path: a locked target returns the same project instance, and an unknown id
     * yields a copy with identical blocks.
     */
    fun updateBlock(
        project: CreativeProjectRecord,
        blockId: String,
        mutate: (CreativeProjectBlock) -> CreativeProjectBlock,
    ): CreativeProjectRecord {
        val targetBlock = project.blocks.firstOrNull { it.id == blockId }
        if (targetBlock?.isLocked == true) return project
        return project.copy(
            blocks = project.blocks.map { block ->
                if (block.id == blockId) mutate(block) else block
            },
        )
    }

    /**
     * Has no lock check of its own, since it is the way a locked block gets unlocked.
     */
    fun toggleSelectedBlockLock(project: CreativeProjectRecord): CreativeProjectRecord {
        val selected = project.blocks.firstOrNull { it.id == project.selectedBlockId } ?: return project
        return project.copy(
            blocks = project.blocks.map { block ->
                if (block.id == selected.id) block.copy(isLocked = !selected.isLocked) else block
            },
        )
    }

    /**
     * The id is not checked against the block list; lookups elsewhere then simply find no selected
     * block.
     */
    fun selectBlock(project: CreativeProjectRecord, blockId: String): CreativeProjectRecord {
        return project.copy(selectedBlockId = blockId)
    }

    fun deleteSelectedBlock(project: CreativeProjectRecord): CreativeProjectRecord {
        val selectedBlockId = project.selectedBlockId
        if (selectedBlockId.isBlank()) return project
        val selectedBlock = project.blocks.firstOrNull { it.id == selectedBlockId }
        if (selectedBlock?.isLocked == true) return project
        val nextBlocks = project.blocks.filterNot { it.id == selectedBlockId }
        // Selection moves to the last remaining block, or becomes empty when none are left;
        // nextBlockIndex is not decreased.
        return project.copy(selectedBlockId = nextBlocks.lastOrNull()?.id.orEmpty(), blocks = nextBlocks)
    }

    fun duplicateSelectedBlock(project: CreativeProjectRecord): CreativeProjectRecord {
        val selected = project.blocks.firstOrNull { it.id == project.selectedBlockId } ?: return project
        if (selected.isLocked) return project
        val index = project.nextBlockIndex
        // The copy keeps the original's image file name, so both blocks point at the same asset
        // file; non-brush copies are offset by 18 on each axis so they are visible.
        val duplicate = selected.copy(
            id = "block-$index",
            title = when (selected.kind) {
                "image" -> "图片 $index"
                "brush" -> "画笔 $index"
                else -> "文本 $index"
            },
            x = if (selected.kind == "brush") 0.0 else selected.x + 18,
            y = if (selected.kind == "brush") 0.0 else selected.y + 18,
            width = if (selected.kind == "brush") project.canvasWidth.toDouble() else selected.width,
            height = if (selected.kind == "brush") project.canvasHeight.toDouble() else selected.height,
            rotation = if (selected.kind == "brush") 0.0 else selected.rotation,
        )
        return project.copy(
            selectedBlockId = duplicate.id,
            nextBlockIndex = index + 1,
            blocks = project.blocks + duplicate,
        )
    }

    fun moveSelected(project: CreativeProjectRecord, offset: Int): CreativeProjectRecord {
        val index = project.blocks.indexOfFirst { it.id == project.selectedBlockId }
        if (index < 0 || project.blocks[index].isLocked) return project
        // The target index is clamped, so moving the first block back or the last block forward
        // changes nothing, e.g. index 2 of 3 with offset +1 stays at 2.
        val nextIndex = (index + offset).coerceIn(0, project.blocks.lastIndex)
        if (nextIndex == index) return project
        val nextBlocks = project.blocks.toMutableList()
        // Remove-then-insert at the clamped index shifts the blocks in between by one place.
        nextBlocks.add(nextIndex, nextBlocks.removeAt(index))
        return project.copy(blocks = nextBlocks)
    }

    fun moveSelectedToEdge(project: CreativeProjectRecord, front: Boolean): CreativeProjectRecord {
        val index = project.blocks.indexOfFirst { it.id == project.selectedBlockId }
        if (index < 0 || project.blocks[index].isLocked) return project
        val nextBlocks = project.blocks.toMutableList()
        val block = nextBlocks.removeAt(index)
        // The end of the list is the front; the start is the back.
        if (front) nextBlocks.add(block) else nextBlocks.add(0, block)
        return project.copy(blocks = nextBlocks)
    }

    fun toggleDirection(project: CreativeProjectRecord, lockedToDevice: Boolean): CreativeProjectRecord {
        val nextDirection = if (project.canvasDirection == "horizontal") "vertical" else "horizontal"
        // When the canvas is locked to the device only the direction flips; otherwise the print
        // width and page size are recomputed from the current canvas width and height.
        return if (lockedToDevice) {
            project.copy(
                canvasDirection = nextDirection,
            )
        } else {
            val width = project.canvasWidth
            val height = project.canvasHeight
            project.copy(
                printImageWidth = minOf(width, height),
                canvasDirection = nextDirection,
                canvasPageWidth = maxOf(width, height).toDouble(),
                canvasPageHeight = maxOf(width, height).toDouble(),
            )
        }
    }

    /**
     * Checks the file on disk, not the cache, so it reports false after the asset file has been
     * pruned.
     */
    fun hasImageAsset(projectId: String, block: CreativeProjectBlock): Boolean {
        val imageFileName = block.imageFileName ?: return false
        return File(assetDir(projectId), imageFileName).isFile
    }

    /**
     * Never touches disk: returns a cached bitmap or null, skipping entries that have been
     * recycled.
     */
    fun peekAssetBitmap(
        projectId: String,
        block: CreativeProjectBlock,
    ): Bitmap? {
        val imageFileName = block.imageFileName ?: return null
        val key = assetCacheKey(projectId, imageFileName)
        return assetBitmapCache[key]?.takeIf { !it.isRecycled }
    }

    fun loadAssetBitmap(projectId: String, block: CreativeProjectBlock): Bitmap? {
        val imageFileName = block.imageFileName ?: return null
        val key = assetCacheKey(projectId, imageFileName)
        // Fast path without the lock; a hit here avoids waiting on a save or decode running for
        // the same project.
        assetBitmapCache[key]?.takeIf { !it.isRecycled }?.let { return it }

        return withProjectFileLock(projectId) {
            // Checked again under the lock so two callers racing for the same asset decode it only
            // once.
            assetBitmapCache[key]?.takeIf { !it.isRecycled }?.let { return@withProjectFileLock it }
            val file = File(assetDir(projectId), imageFileName)
            val bitmap = CreativeCanvasImageLoader.decode(file, maximumEdge = CreativeCanvasImageLoader.MAX_CANVAS_DECODE_EDGE)
            // A failed decode is not cached, so the next call tries the file again.
            if (bitmap != null) {
                assetBitmapCache.put(key, bitmap)
            }
            bitmap
        }
    }

    private fun saveImageAsset(projectId: String, bitmap: Bitmap): CreativeImageAsset {
        val uuid = UUID.randomUUID().toString()
        val hasAlpha = bitmap.hasAlpha()
        // Images with alpha are stored as PNG to keep transparency; opaque ones as JPEG at quality
        // 88, while the 100 passed for PNG has no effect because PNG is lossless.
        val fileName = "$uuid${if (hasAlpha) ".png" else ".jpg"}"
        val mimeType = if (hasAlpha) "image/png" else "image/jpeg"
        return withProjectFileLock(projectId) {
            val dir = assetDir(projectId).also { it.mkdirs() }
            val file = File(dir, fileName)
            file.outputStream().use { output ->
                val ok = bitmap.compress(
                    if (hasAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                    if (hasAlpha) 100 else 88,
                    output,
                )
                // A failed encode throws IllegalStateException, and the partly written file is
                // left in the assets folder.
                check(ok) { "Unable to encode creative image asset" }
            }
            // The in-memory bitmap is cached under the new file name, so the first render after
            // adding an image skips decoding.
            assetBitmapCache.put(assetCacheKey(projectId, fileName), bitmap)
            CreativeImageAsset(
                id = uuid,
                fileName = fileName,
                mimeType = mimeType,
                byteLength = file.length().coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            )
        }
    }

    private fun canvasSizeForDevice(device: CreativeDeviceCanvasSnapshot?): Pair<Int, Int> {
        // Each side falls back on its own, so a device reporting only a width still gets a height
        // of 540.
        val width = device?.screenWidth?.takeIf { it > 0 } ?: 384
        val height = device?.screenHeight?.takeIf { it > 0 } ?: 540
        return width to height
    }

    private fun projectDir(projectId: String): File = File(rootDir, projectId)

    private fun assetDir(projectId: String): File = File(projectDir(projectId), "assets")

    private fun assetCacheKey(projectId: String, fileName: String): String = "$projectId/$fileName"

    /**
     * Serialises disk work per project while letting different projects proceed in parallel; the
     * lock is a plain JVM monitor.
     */
    private fun <T> withProjectFileLock(projectId: String, block: () -> T): T {
        val lock = projectFileLocks.computeIfAbsent(projectId) { Any() }
        return synchronized(lock) { block() }
    }

    private fun evictProjectBitmaps(projectId: String) {
        val prefix = "$projectId/"
        // Keys are taken from a snapshot so entries can be removed while iterating.
        assetBitmapCache.snapshot().keys
            .filter { it.startsWith(prefix) }
            .forEach(assetBitmapCache::remove)
    }

    /**
     * Used after discarding changes: every cached bitmap for the project whose file name is not in
     * retainedFileNames is dropped.
     */
    private fun evictProjectBitmapsExcept(projectId: String, retainedFileNames: Set<String>) {
        val prefix = "$projectId/"
        assetBitmapCache.snapshot().keys
            .filter { it.startsWith(prefix) && it.removePrefix(prefix) !in retainedFileNames }
            .forEach(assetBitmapCache::remove)
    }

    private companion object {
        @Deprecated("Unused.")
        const val ASSET_BITMAP_CACHE_KB = 48 * 1024
    }
}
