/*
 * Builds a map from slot index to cover bitmap for each slot in a configuration. A slot with
 * stored content takes its bitmap from the slot store, and a slot with a project renders that
 * project.
 */
package com.android.inkako

import android.graphics.Bitmap
import com.android.inkako.bluetooth.StandardApplicationSlotConfiguration
import com.android.inkako.bluetooth.StandardApplicationSlotStore
import com.android.inkako.creation.CreativeProjectRenderer
import com.android.inkako.creation.CreativeProjectStore

internal fun standardApplicationCovers(
    configuration: StandardApplicationSlotConfiguration,
    slotStore: StandardApplicationSlotStore,
    creationStore: CreativeProjectStore,
    renderer: CreativeProjectRenderer,
): Map<Int, Bitmap> = buildMap {
    // A failure or null in any step leaves only that slot out of the map, and the remaining slots
    // are still processed.
    configuration.slots.forEach { record ->
        runCatching {
            /**
             * When a slot has both content and a project, the stored content wins.
             */
            when {
                record.hasContent -> slotStore.bitmap(configuration.deviceKey, record)
                // A null projectId or a null loaded project ends the chain with null, so no render
                // happens.
                record.hasProject -> record.projectId
                    ?.let(creationStore::loadProject)
                    ?.let(renderer::render)

                else -> null
            }
        }.getOrNull()?.let { bitmap -> put(record.slotIndex, bitmap) }
    }
}
