/*
 * Gives each value read from a GATT characteristic a typed form. BluetoothGattMetadataParser fills
 * the named variants with decoded text, or with hex for SystemId, and falls back to Unknown, so
 * callers can match every case exhaustively.
 */
package com.android.inkako.bluetooth

import java.util.UUID

sealed interface BluetoothGattMetadata {
    data class ManufacturerName(val value: String) : BluetoothGattMetadata
    data class ModelNumber(val value: String) : BluetoothGattMetadata
    data class SerialNumber(val value: String) : BluetoothGattMetadata
    data class FirmwareRevision(val value: String) : BluetoothGattMetadata
    data class HardwareRevision(val value: String) : BluetoothGattMetadata
    data class SoftwareRevision(val value: String) : BluetoothGattMetadata
    data class SystemId(val value: String) : BluetoothGattMetadata
    data class DeviceName(val value: String) : BluetoothGattMetadata
    /**
     * Keeps both UUIDs and the raw bytes as uppercase hex, since the value could not be decoded.
     */
    data class Unknown(
        val serviceUuid: UUID?,
        val characteristicUuid: UUID,
        val valueHex: String,
    ) : BluetoothGattMetadata
}
