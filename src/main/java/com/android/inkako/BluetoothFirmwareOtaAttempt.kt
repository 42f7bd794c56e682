/*
 * Records one firmware update attempt as the check request, the remote firmware info and its start
 * time in milliseconds.
 */
package com.android.inkako

import com.android.inkako.bluetooth.BluetoothFirmwareCheckRequest
import com.android.inkako.bluetooth.BluetoothFirmwareRemoteInfo

internal data class BluetoothFirmwareOtaAttempt(
    val request: BluetoothFirmwareCheckRequest,
    val firmware: BluetoothFirmwareRemoteInfo,
    val startedAtMs: Long
)
