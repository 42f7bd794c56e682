/*
 * Models the firmware check-and-download flow as a closed set of states, so a `when` over it is
 * exhaustive; states about one release carry its remote info.
 */
package com.android.inkako.bluetooth

sealed interface BluetoothFirmwareOtaState {
    data object Idle : BluetoothFirmwareOtaState
    data object Checking : BluetoothFirmwareOtaState
    data class Available(val firmware: BluetoothFirmwareRemoteInfo) : BluetoothFirmwareOtaState
    data class UpToDate(val currentVersion: String?) : BluetoothFirmwareOtaState
    data class Downloading(val firmware: BluetoothFirmwareRemoteInfo) : BluetoothFirmwareOtaState
    data class Failed(val message: String) : BluetoothFirmwareOtaState
}
