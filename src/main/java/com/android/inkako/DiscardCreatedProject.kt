/*
 * Discards the project's unsaved changes in the store by id; exceptions from the store reach the
 * caller.
 */
package com.android.inkako

import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore

internal fun discardCreatedProject(
    store: CreativeProjectStore,
    project: CreativeProjectRecord,
) {
    store.discardUnsavedChanges(project.id, null)
}
