/*
 * Counts removed items and the storage deletions that succeeded, failed or were skipped.
 */
package com.android.inkako

internal data class RemoteUserGalleryDeletionResult(
    val removedCount: Int,
    val storageDeleted: Int,
    val storageFailed: Int,
    val storageSkipped: Int
)
