/*
 * Turns a slot configuration into a sync plan: the mode to use, the slot indexes to send, and
 * whether the device state is rebuilt from scratch. The when-branches are checked top to bottom,
 * so a missing hardware baseline outranks a removal, and a removal outranks plain edits. With
 * nothing dirty, the choice falls to clearing or resending everything. Each plan then gets
 * per-slot snapshots of revision and content, taken at planning time.
 */
package com.android.inkako.bluetooth

object StandardApplicationSyncPlanner {
    fun selection(configuration: StandardApplicationSlotConfiguration): StandardApplicationSyncSelection {
        // Passes at least 1, so an empty slot list still gets a positive size.
        val normalized = configuration.normalized(configuration.slots.size.coerceAtLeast(1))
        val allSlots = normalized.slots
        val dirtySlots = allSlots.filter(StandardApplicationSlotRecord::isDirty)
        // A dirty slot that lost content the device still holds forces a full rebuild.
        val hasRemoval = dirtySlots.any { !it.hasContent && it.lastSyncedHadContent }
        val activeSlots = allSlots.filter(StandardApplicationSlotRecord::hasContent)

        val selection = when {
            !normalized.hasEstablishedHardwareBaseline -> StandardApplicationSyncSelection(
                mode = when {
                    activeSlots.isEmpty() -> StandardApplicationSyncMode.CLEAR_ALL
                    else -> StandardApplicationSyncMode.FIRST_BASELINE
                },
                slotIndexes = activeSlots.map(StandardApplicationSlotRecord::slotIndex).sorted(),
                rebuildsCompleteDeviceState = true
            )

            hasRemoval -> StandardApplicationSyncSelection(
                mode = when {
                    activeSlots.isEmpty() -> StandardApplicationSyncMode.CLEAR_ALL
                    else -> StandardApplicationSyncMode.REBUILD_AFTER_DELETION
                },
                slotIndexes = activeSlots.map(StandardApplicationSlotRecord::slotIndex).sorted(),
                rebuildsCompleteDeviceState = true
            )

            // Dirty slots that are empty now and were empty at the last sync are dropped, so this
            // list can be empty. For example, dirty slot 1 (with content) and dirty slot 3 (empty,
            // never synced with content) give [1].
            dirtySlots.isNotEmpty() -> StandardApplicationSyncSelection(
                mode = StandardApplicationSyncMode.INCREMENTAL,
                slotIndexes = dirtySlots.filter(StandardApplicationSlotRecord::hasContent)
                    .map(StandardApplicationSlotRecord::slotIndex).sorted(),
                rebuildsCompleteDeviceState = false
            )

            activeSlots.isEmpty() -> StandardApplicationSyncSelection(
                mode = StandardApplicationSyncMode.CLEAR_ALL,
                slotIndexes = emptyList(),
                rebuildsCompleteDeviceState = true
            )

            else -> StandardApplicationSyncSelection(
                mode = StandardApplicationSyncMode.RESEND_ALL,
                slotIndexes = activeSlots.map(StandardApplicationSlotRecord::slotIndex).sorted(),
                rebuildsCompleteDeviceState = false
            )
        }
        // Rebuild plans snapshot every slot, including empty ones, because the whole device state
        // is replaced; other plans snapshot only the slots being sent.
        val slotScope = if (selection.rebuildsCompleteDeviceState) {
            allSlots.map(StandardApplicationSlotRecord::slotIndex).toSet()
        } else {
            selection.slotIndexes.toSet()
        }
        val snapshots = allSlots.filter { it.slotIndex in slotScope }.associate { slot ->
            slot.slotIndex to StandardApplicationSyncSlotSnapshot(
                contentRevision = slot.contentRevision,
                hadContent = slot.hasContent
            )
        }
        return selection.copy(slotSnapshots = snapshots)
    }
}
