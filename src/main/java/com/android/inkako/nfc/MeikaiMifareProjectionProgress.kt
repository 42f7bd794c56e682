/*
 * Immutable snapshot of projection progress: percentage, packets done out of total, and a message.
 */
package com.android.inkako.nfc

data class MeikaiMifareProjectionProgress(
    val percentage: Int,
    val completedPackets: Int,
    val totalPackets: Int,
    val message: String
)
