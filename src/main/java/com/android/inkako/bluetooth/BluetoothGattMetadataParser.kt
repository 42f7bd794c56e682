/*
 * Turns one raw characteristic read into a BluetoothGattMetadata value, or null. The when branches
 * are tried top to bottom, so their order decides the result. The firmware-version UUID wins in
 * any service, Generic Access supplies only the device name, and the remaining text branches apply
 * only inside the Device Information service. Text fields go through decodedText and binary ones
 * through toHex.
 */
package com.android.inkako.bluetooth

import java.util.UUID

object BluetoothGattMetadataParser {
    fun parse(
        serviceUuid: UUID?,
        characteristicUuid: UUID,
        bytes: ByteArray,
    ): BluetoothGattMetadata? = when {
        // Empty reads give null before any UUID is checked, so no Unknown ever carries an empty
        // hex string.
        bytes.isEmpty() -> null
        // If the version bytes don't parse, the result is null rather than Unknown.
        characteristicUuid == BluetoothProtocolCatalog.NRF_EPD_VERSION_UUID ->
            BluetoothNotificationParser.parseNrfFirmwareVersion(bytes)
                ?.version
                ?.let(BluetoothGattMetadata::FirmwareRevision)
        serviceUuid == BluetoothProtocolCatalog.GENERIC_ACCESS_SERVICE_UUID &&
            characteristicUuid == BluetoothProtocolCatalog.GENERIC_ACCESS_DEVICE_NAME_UUID ->
            decodedText(bytes)?.let(BluetoothGattMetadata::DeviceName)
        // A null service also lands here, as does any Generic Access characteristic other than the
        // device name.
        serviceUuid != BluetoothProtocolCatalog.DEVICE_INFORMATION_SERVICE_UUID ->
            BluetoothGattMetadata.Unknown(serviceUuid, characteristicUuid, bytes.toHex())
        characteristicUuid == BluetoothProtocolCatalog.MODEL_NUMBER_UUID ->
            decodedText(bytes)?.let(BluetoothGattMetadata::ModelNumber)
        characteristicUuid == BluetoothProtocolCatalog.SERIAL_NUMBER_UUID ->
            decodedText(bytes)?.let(BluetoothGattMetadata::SerialNumber)
        characteristicUuid == BluetoothProtocolCatalog.FIRMWARE_REVISION_UUID ->
            decodedText(bytes)?.let(BluetoothGattMetadata::FirmwareRevision)
        characteristicUuid == BluetoothProtocolCatalog.HARDWARE_REVISION_UUID ->
            decodedText(bytes)?.let(BluetoothGattMetadata::HardwareRevision)
        characteristicUuid == BluetoothProtocolCatalog.SOFTWARE_REVISION_UUID ->
            decodedText(bytes)?.let(BluetoothGattMetadata::SoftwareRevision)
        characteristicUuid == BluetoothProtocolCatalog.MANUFACTURER_NAME_UUID ->
            decodedText(bytes)?.let(BluetoothGattMetadata::ManufacturerName)
        characteristicUuid == BluetoothProtocolCatalog.SYSTEM_ID_UUID ->
            BluetoothGattMetadata.SystemId(bytes.toHex())
        else -> BluetoothGattMetadata.Unknown(serviceUuid, characteristicUuid, bytes.toHex())
    }

    // Strips surrounding whitespace and NUL padding; blank results count as missing.
    private fun decodedText(bytes: ByteArray): String? =
        bytes.decodeToString().trim { it.isWhitespace() || it == '\u0000' }.takeIf { it.isNotEmpty() }

    /**
     * Each byte becomes two uppercase digits from its unsigned value, so the bytes 0x0A and -1
     * (255) give "0AFF".
     */
    private fun ByteArray.toHex(): String =
        joinToString(separator = "") { byte -> "%02X".format(byte.toUByte().toInt()) }
}
