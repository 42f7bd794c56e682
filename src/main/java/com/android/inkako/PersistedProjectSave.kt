/*
 * Persists the record through the store, capturing any throwable as a failed Result for the caller
 * to handle.
 */
package com.android.inkako

import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore

internal fun persistedProjectSave(
    store: CreativeProjectStore,
    record: CreativeProjectRecord,
): Result<CreativeProjectRecord> = runCatching { store.saveProject(record) }
