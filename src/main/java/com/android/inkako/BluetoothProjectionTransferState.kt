/*
 * Holds one snapshot of a transfer: session, kind, phase, device, optional progress, packet counts
 * and message text.
 */
package com.android.inkako

internal data class BluetoothProjectionTransferState(
    val sessionId: Long,
    val kind: BluetoothProjectionKind,
    val phase: BluetoothProjectionPhase,
    val deviceName: String,
    val progress: Float? = null,
    val sentPackets: Int = 0,
    val totalPackets: Int = 0,
    val message: String,
    val detail: String = "",
) {
    /**
     * True only for Preparing, Sending and WaitingForConfirmation; Succeeded, Failed and Cancelled
     * give false.
     */
    val active: Boolean
        get() = phase == BluetoothProjectionPhase.Preparing ||
            phase == BluetoothProjectionPhase.Sending ||
            phase == BluetoothProjectionPhase.WaitingForConfirmation
}
