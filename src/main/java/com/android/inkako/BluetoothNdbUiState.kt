/*
 * Holds one immutable snapshot of the Bluetooth NDB screen state: readiness of adapter, permission
 * and location, scan, connect and send flags, found and saved devices, telemetry, DFU state, logs
 * and status text. Callers change it by copying with new field values.
 */
package com.android.inkako

import com.android.inkako.bluetooth.AndroidDfuState
import com.android.inkako.bluetooth.StandardApplicationSlotConfiguration

/**
 * The defaults describe a fresh screen. Bluetooth is supported, but nothing is granted, enabled,
 * connected or busy. DFU is Idle, there are no devices or logs, progress and error are null, and
 * the status text prompts the user to scan.
 */
internal data class BluetoothNdbUiState(
    val supported: Boolean = true,
    val bluetoothEnabled: Boolean = false,
    val permissionGranted: Boolean = false,
    val locationEnabled: Boolean = false,
    val scanning: Boolean = false,
    val connecting: Boolean = false,
    val connectionReady: Boolean = false,
    val sending: Boolean = false,
    val devices: List<BluetoothNdbDevice> = emptyList(),
    val savedDevice: BluetoothNdbDevice? = null,
    val connectedDevice: BluetoothNdbDevice? = null,
    val telemetry: BluetoothDeviceTelemetry = BluetoothDeviceTelemetry(),
    val dfuState: AndroidDfuState = AndroidDfuState.Idle,
    val diagnosticLogs: List<String> = emptyList(),
    val applicationSlots: StandardApplicationSlotConfiguration? = null,
    val projectionTransfer: BluetoothProjectionTransferState? = null,
    val statusMessage: String = "准备扫描蓝牙设备",
    val detailMessage: String = "请让设备保持开机并靠近手机",
    val progress: Float? = null,
    val errorMessage: String? = null,
)
