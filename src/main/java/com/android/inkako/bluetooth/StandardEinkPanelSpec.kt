package com.android.inkako.bluetooth

/**
 * Immutable geometry and wire-policy metadata for one standard e-ink screen code.
 *
 * [screenCode] is the firmware identifier. [supportedColorCounts] lists legal palette sizes for
 * that panel. [packetDataSize] is the per-chunk payload size used when packetizing pixel data.
 */
data class StandardEinkPanelSpec(
    val screenCode: Int,
    val width: Int,
    val height: Int,
    val supportedColorCounts: Set<Int>,
    val packetDataSize: Int,
    val maximumImageSlotCount: Int = 9,
    val defaultSendRotationDegrees: Int = 0,
)
