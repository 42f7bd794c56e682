/*
 * Holds one device's slot records, a hardware-baseline flag and an optional last-sync time in
 * epoch milliseconds. Both normalized and empty produce one record per slot index.
 */
package com.android.inkako.bluetooth

data class StandardApplicationSlotConfiguration(
    val deviceKey: String,
    val slots: List<StandardApplicationSlotRecord>,
    val hasEstablishedHardwareBaseline: Boolean = false,
    val lastSyncAtEpochMs: Long? = null
) {
    /**
     * Rebuilds slots as indices 0 until slotCount, keeping the first record found for each index.
     * Duplicates and out-of-range records are dropped, and gaps get default records. For example,
     * records for indices 2, 2 and 12 with a count of 9 give nine entries, keeping only the first
     * 2.
     */
    fun normalized(slotCount: Int = SLOT_COUNT): StandardApplicationSlotConfiguration {
        return copy(
            slots = (0 until slotCount).map { slotIndex ->
                slots.firstOrNull { it.slotIndex == slotIndex }?.copy(slotIndex = slotIndex)
                    ?: StandardApplicationSlotRecord(slotIndex = slotIndex)
            }
        )
    }

    companion object {
        const val SLOT_COUNT = 9

        fun empty(deviceKey: String): StandardApplicationSlotConfiguration {
            return StandardApplicationSlotConfiguration(
                deviceKey = deviceKey,
                slots = (0 until SLOT_COUNT).map { slotIndex ->
                    StandardApplicationSlotRecord(slotIndex = slotIndex)
                }
            )
        }
    }
}
