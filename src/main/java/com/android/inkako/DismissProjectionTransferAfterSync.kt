/*
 * After a successful application-sync transfer, this waits 500 ms and then asks the controller to
 * dismiss the transfer. Any other phase or kind, or a null state, does nothing.
 */
package com.android.inkako

import kotlinx.coroutines.delay

internal class DismissProjectionTransferAfterSync(
    private val bluetoothProjectionTransfer: BluetoothProjectionTransferState?,
    private val bluetoothController: BluetoothNdbController,
) {
    suspend operator fun invoke() {
        if (
            bluetoothProjectionTransfer?.phase == BluetoothProjectionPhase.Succeeded &&
            bluetoothProjectionTransfer.kind == BluetoothProjectionKind.ApplicationSync
        ) {
            delay(500L)
            bluetoothController.dismissProjectionTransfer()
        }
    }
}
