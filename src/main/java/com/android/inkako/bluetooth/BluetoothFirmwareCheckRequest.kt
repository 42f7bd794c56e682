/*
 * Describes a device for a firmware update check; only id, model and transportType are non-null,
 * and transportType defaults to "ble".
 */
package com.android.inkako.bluetooth

data class BluetoothFirmwareCheckRequest(
    val id: String,
    val name: String?,
    val serialNumber: String?,
    val stableDeviceId: String?,
    val model: String,
    val hardwareModel: String?,
    val targetModel: String?,
    val screenPixelWidth: Int?,
    val screenPixelHeight: Int?,
    val colorCount: Int?,
    val firmwareVersion: String?,
    val softwareVersion: String?,
    val hardwareRevision: String?,
    val transportType: String = "ble",
    val manufacturerName: String?,
)
