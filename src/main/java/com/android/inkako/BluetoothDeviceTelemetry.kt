/*
 * Holds one immutable record of device readings and settings, where every property is nullable and
 * defaults to null, so a value can be built from any subset of named arguments and later ones
 * merged in by copying.
 */
package com.android.inkako

/**
 * Being a data class, equals, hashCode, toString and copy cover all 35 constructor properties;
 * copy(batteryPercent = 80) keeps every other field unchanged. Internal visibility limits use to
 * this module.
 */
internal data class BluetoothDeviceTelemetry(
    val batteryPercent: Int? = null,
    val charging: Boolean? = null,
    val voltageMv: Int? = null,
    val modelNumber: String? = null,
    val firmwareVersion: String? = null,
    val hardwareRevision: String? = null,
    val softwareRevision: String? = null,
    val manufacturerName: String? = null,
    val systemId: String? = null,
    val serialNumber: String? = null,
    val packetDataSize: Int? = null,
    val displayMode: Int? = null,
    val antiLostEnabled: Boolean? = null,
    val antiLostValid: Boolean? = null,
    val slotMask: Int? = null,
    val currentImageSlot: Int? = null,
    val imageAutoplay: Int? = null,
    val batteryMode: Int? = null,
    val numberStyle: Int? = null,
    val inverted: Boolean? = null,
    val lowPowerMv: Int? = null,
    val antiLostContact: String? = null,
    val hardwareModel: String? = null,
    val slideshowIntervalSeconds: Int? = null,
    val disconnectBeepEnabled: Boolean? = null,
    val printerModel: String? = null,
    val printerProtocol: String? = null,
    val printerChipProvider: String? = null,
    val printerSku: String? = null,
    val printerRawDeviceInfo: String? = null,
    val printerBatteryTemperature: String? = null,
    val printerHeadTemperature: String? = null,
    val printerPhotoCount: String? = null,
    val printerPaperReady: Boolean? = null,
    val lastMessage: String? = null
)
