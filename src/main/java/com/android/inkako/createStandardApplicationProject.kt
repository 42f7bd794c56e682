package com.android.inkako

import com.android.inkako.bluetooth.StandardApplicationSlotConfiguration
import com.android.inkako.bluetooth.StandardApplicationSlotRecord
import com.android.inkako.bluetooth.StandardApplicationSlotStore
import com.android.inkako.creation.CreativeImagePlacementMode
import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore

internal suspend fun createStandardApplicationProject(
    slot: StandardApplicationSlotRecord,
    creationStore: CreativeProjectStore,
    slotIndex: Int,
    device: BluetoothNdbDevice,
    applicationSlotStore: StandardApplicationSlotStore,
    configuration: StandardApplicationSlotConfiguration,
): CreativeProjectRecord {
    // Only slots that already hold content seed the new project with their bitmap.
    val sourceSlot = slot.takeIf(StandardApplicationSlotRecord::hasContent)
    // An empty slot gives a null bitmap for createProject.
    val bitmap = sourceSlot?.let { record ->
        applicationSlotStore.bitmap(configuration.deviceKey, record)
    }
    // The name shows a one-based slot number, so slotIndex 0 gives "应用 1". The work mode is set on
    // the returned copy only and is not written back to the store here.
    return creationStore.createProject(
        "应用 ${slotIndex + 1}",
        creativeCanvasSnapshot(device),
        bitmap,
        CreativeImagePlacementMode.FitCanvas,
    ).copy(canvasWorkMode = "applicationOutput")
}
