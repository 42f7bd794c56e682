/*
 * Saves the record through the store, returning a failed Result instead of throwing when saving
 * fails.
 */
package com.android.inkako

import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore

internal fun confirmApplicationOutputSave(
    store: CreativeProjectStore,
    record: CreativeProjectRecord,
): Result<CreativeProjectRecord> = runCatching { store.saveProject(record) }
