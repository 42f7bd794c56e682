/*
 * Bundles slot index, device key and project id with the source project record.
 */
package com.android.inkako

import com.android.inkako.creation.CreativeProjectRecord

data class ApplicationOutputRequest(
    val slotIndex: Int,
    val deviceKey: String,
    val projectId: String,
    val sourceProject: CreativeProjectRecord,
)
