/*
 * Allows automatic reconnects only when the user did not disconnect, a target exists, attempts
 * remain, and Bluetooth and permission are available.
 */
package com.android.inkako.bluetooth

internal object BluetoothPassiveReconnectPolicy {
    /**
     * With a limit of 1, only attempts == 0 passes.
     */
    const val MAX_ATTEMPTS = 1
    const val RETRY_DELAY_MS = 800L

    fun shouldSchedule(
        manualDisconnect: Boolean,
        hasTarget: Boolean,
        attempts: Int,
        bluetoothEnabled: Boolean,
        permissionGranted: Boolean
    ): Boolean = !manualDisconnect &&
        hasTarget &&
        attempts < MAX_ATTEMPTS &&
        bluetoothEnabled &&
        permissionGranted
}
