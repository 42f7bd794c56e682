/*
 * Holds one sync plan; slotSnapshots defaults to empty and is filled in by the planner through
 * copy.
 */
package com.android.inkako.bluetooth

data class StandardApplicationSyncSelection(
    val mode: StandardApplicationSyncMode,
    val slotIndexes: List<Int>,
    val rebuildsCompleteDeviceState: Boolean,
    val slotSnapshots: Map<Int, StandardApplicationSyncSlotSnapshot> = emptyMap()
)
