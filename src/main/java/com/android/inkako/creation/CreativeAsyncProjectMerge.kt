/*
 * These functions merge the result of asynchronous image work into the project the user may have
 * edited in the meantime. The work started from the snapshot `source`, and its result was saved as
 * `persisted`. Each function returns `latest` unchanged when the three project ids differ or the
 * block it needs is missing. Added images are appended to `latest`. Replaced or processed images
 * only update a block that still shows the same image it had in `source`.
 */
package com.android.inkako.creation

fun mergeAsyncAddedImageProject(
    latest: CreativeProjectRecord,
    source: CreativeProjectRecord,
    persisted: CreativeProjectRecord
): CreativeProjectRecord {
    if (latest.id != source.id || persisted.id != source.id) return latest
    val sourceBlockIds = source.blocks.map { it.id }.toHashSet()
    // The last block in `persisted` whose id is absent from `source` counts as the added one; if
    // there is none, there is nothing to merge.
    val addedBlock = persisted.blocks.lastOrNull { it.id !in sourceBlockIds } ?: return latest
    val idTaken = latest.blocks.any { it.id == addedBlock.id }
    // On an id clash the block is renamed from latest's counter: with nextBlockIndex 5 it becomes
    // "block-5", and the counter becomes 6.
    val reindexed = if (idTaken) {
        addedBlock.copy(id = "block-${latest.nextBlockIndex}")
    } else {
        addedBlock
    }
    // Without a clash, taking the larger counter keeps indexes already used in either project from
    // being issued again.
    val baseIndex = if (!idTaken) {
        maxOf(latest.nextBlockIndex, persisted.nextBlockIndex)
    } else {
        latest.nextBlockIndex + 1
    }
    return latest.copy(
        selectedBlockId = reindexed.id,
        nextBlockIndex = baseIndex,
        blocks = latest.blocks + reindexed
    )
}

fun mergeAsyncReplacedImageProject(
    latest: CreativeProjectRecord,
    source: CreativeProjectRecord,
    blockId: String,
    persisted: CreativeProjectRecord
): CreativeProjectRecord {
    if (latest.id != source.id || persisted.id != source.id) return latest
    val sourceBlock = source.blocks.firstOrNull { it.id == blockId && it.kind == "image" } ?: return latest
    val persistedBlock = persisted.blocks.firstOrNull { it.id == blockId && it.kind == "image" } ?: return latest
    val currentBlock = latest.blocks.firstOrNull { it.id == blockId && it.kind == "image" } ?: return latest
    // If the block's image changed after the snapshot, the async result is stale and is dropped.
    if (!currentBlock.hasSameImageAssetAs(sourceBlock)) return latest
    // A persisted block of 200 × 100 gives an aspect of 0.5, so a current width of 300 gives a
    // height of 150. The width is floored at 1 before dividing, and the height is floored at 24.
    val sourceAspect = persistedBlock.height / persistedBlock.width.coerceAtLeast(1.0)
    val adjustedHeight = (currentBlock.width.coerceAtLeast(1.0) * sourceAspect).coerceAtLeast(24.0)
    // The vertical center is kept: y 100 with height 100 gives center 150, so a new height of 150
    // moves y to 75.
    val centerY = currentBlock.y + (currentBlock.height / 2.0)
    val updatedBlock = currentBlock.copy(
        imageUri = persistedBlock.imageUri,
        imageAssetId = persistedBlock.imageAssetId,
        imageFileName = persistedBlock.imageFileName,
        imageMimeType = persistedBlock.imageMimeType,
        y = centerY - (adjustedHeight / 2.0),
        height = adjustedHeight
    )
    return latest.copy(
        blocks = latest.blocks.map { block ->
            if (block.id == blockId) updatedBlock else block
        }
    )
}

fun mergeAsyncProcessedImageProject(
    latest: CreativeProjectRecord,
    source: CreativeProjectRecord,
    blockId: String,
    persisted: CreativeProjectRecord
): CreativeProjectRecord {
    if (latest.id != source.id || persisted.id != source.id) return latest
    val sourceBlock = source.blocks.firstOrNull { it.id == blockId && it.kind == "image" } ?: return latest
    val persistedBlock = persisted.blocks.firstOrNull { it.id == blockId && it.kind == "image" } ?: return latest
    val currentBlock = latest.blocks.firstOrNull { it.id == blockId && it.kind == "image" } ?: return latest
    if (!currentBlock.hasSameImageAssetAs(sourceBlock)) return latest
    // Unlike a replacement, processing keeps the block's current position and size.
    val updatedBlock = currentBlock.copy(
        imageUri = persistedBlock.imageUri,
        imageAssetId = persistedBlock.imageAssetId,
        imageFileName = persistedBlock.imageFileName,
        imageMimeType = persistedBlock.imageMimeType
    )
    return latest.copy(
        blocks = latest.blocks.map { block ->
            if (block.id == blockId) updatedBlock else block
        }
    )
}

private fun CreativeProjectBlock.hasSameImageAssetAs(other: CreativeProjectBlock): Boolean {
    // All three asset fields must be equal for the blocks to count as showing the same image.
    return imageAssetId == other.imageAssetId &&
        imageFileName == other.imageFileName &&
        imageUri == other.imageUri
}
