/*
 * Identifies one V2 packet by image index and sequence; equality compares both fields.
 */
package com.android.inkako.bluetooth

data class StandardEinkV2PacketKey(
    val imageIndex: Int,
    val packetSequence: Int,
)
