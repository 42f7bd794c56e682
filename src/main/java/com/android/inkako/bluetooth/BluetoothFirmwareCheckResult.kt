/*
 * Outcome of a firmware check, with remote package details in firmware.
 */
package com.android.inkako.bluetooth

data class BluetoothFirmwareCheckResult(
    val updateAvailable: Boolean,
    val currentVersion: String?,
    val currentVersionCode: Int?,
    val firmware: BluetoothFirmwareRemoteInfo?,
)
