/*
 * Tracks one slot's project, image file and revision counters. The derived flags compare these
 * counters to detect pending draft edits and unsynced content.
 */
package com.android.inkako.bluetooth

data class StandardApplicationSlotRecord(
    val slotIndex: Int,
    val applicationType: StandardApplicationType = StandardApplicationType.IMAGE,
    val projectId: String? = null,
    val displayName: String? = null,
    val imageFileName: String? = null,
    val draftProjectRevision: Long = 0L,
    val confirmedOutputRevision: Long = 0L,
    val contentRevision: Long = 0L,
    val lastSyncedRevision: Long = 0L,
    val lastSyncedHadContent: Boolean = false,
    val lastSyncError: String? = null
) {
    val hasProject: Boolean
        get() = !projectId.isNullOrBlank()

    val hasContent: Boolean
        get() = !imageFileName.isNullOrBlank()

    /**
     * Needs a non-blank project id; for example, a draft revision of 5 over a confirmed revision
     * of 4 gives true.
     */
    val hasUnconfirmedDraftChanges: Boolean
        get() = hasProject && draftProjectRevision > confirmedOutputRevision

    /**
     * Any inequality counts, so a synced revision ahead of contentRevision also reads as dirty.
     */
    val isDirty: Boolean
        get() = contentRevision != lastSyncedRevision
}
