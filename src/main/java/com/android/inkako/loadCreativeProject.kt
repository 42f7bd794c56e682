/*
 * Looks up a stored creative project by id and returns null when the store has none.
 */
package com.android.inkako

import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore

internal suspend fun loadCreativeProject(
    creationStore: CreativeProjectStore,
    projectId: String,
): CreativeProjectRecord? {
    return creationStore.loadProject(projectId)
}
