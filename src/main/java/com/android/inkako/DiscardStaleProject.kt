/*
 * Asks the store to discard unsaved changes for this project id, without catching any failure from
 * the store.
 */
package com.android.inkako

import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore

internal fun discardStaleProject(
    store: CreativeProjectStore,
    project: CreativeProjectRecord,
) {
    store.discardUnsavedChanges(project.id, null)
}
