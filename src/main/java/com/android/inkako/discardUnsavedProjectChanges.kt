/*
 * Throws away a project's unsaved edits through the store.
 */
package com.android.inkako

import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore

internal suspend fun discardUnsavedProjectChanges(
    creationStore: CreativeProjectStore,
    project: CreativeProjectRecord,
) {
    // Only the project id is taken from the record, and null is passed as the second argument.
    creationStore.discardUnsavedChanges(
        project.id,
        null,
    )
}
