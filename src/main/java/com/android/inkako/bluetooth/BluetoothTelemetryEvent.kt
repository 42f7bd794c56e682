/*
 * Models status reports and command outcomes as one closed family of immutable values. Because the
 * interface is sealed, a `when` over an event can be exhaustive without an else branch, so adding
 * a subtype stops every such `when` from compiling until it handles the new case.
 */
package com.android.inkako.bluetooth

sealed interface BluetoothTelemetryEvent {
    /**
     * Data classes get equals, hashCode, copy and componentN built from their constructor
     * properties, so two events with the same fields compare equal.
     */
    data class SerialNumber(val value: String) : BluetoothTelemetryEvent
    data class FirmwareVersion(val version: String) : BluetoothTelemetryEvent
    data class InkcardDeviceInfo(
        val screenMode: Int,
        val colorCode: Int,
        val colorCount: Int,
        val width: Int,
        val height: Int,
        val packetSize: Int,
        val batteryPercent: Int
    ) : BluetoothTelemetryEvent
    data class NrfConfig(
        val driverCode: Int,
        val colorCount: Int,
        val width: Int,
        val height: Int
    ) : BluetoothTelemetryEvent
    data class MoteeContact(val value: String) : BluetoothTelemetryEvent
    data class ScreenInfo(
        val colorCount: Int,
        val screenCode: Int,
        val width: Int,
        val height: Int
    ) : BluetoothTelemetryEvent
    /**
     * voltageMv is nullable while percent and chargingState are not, so consumers must handle a
     * missing voltage.
     */
    data class Battery(
        val percent: Int,
        val chargingState: Int,
        val voltageMv: Int?
    ) : BluetoothTelemetryEvent
    data class DisconnectBeep(val enabled: Boolean) : BluetoothTelemetryEvent
    data class CarouselInterval(val seconds: Int?) : BluetoothTelemetryEvent
    data class TextMessage(val value: String) : BluetoothTelemetryEvent
    data class MoteeStatus(
        val batteryPercent: Int,
        val voltageMv: Int,
        val displayMode: Int,
        val antiLostEnabled: Boolean,
        val antiLostValid: Boolean,
        val slotMask: Int,
        val currentImageSlot: Int?,
        val lowPowerMv: Int?,
        val hardwareModel: String?,
        val hardwareRevision: String?
    ) : BluetoothTelemetryEvent
    data class MoteeImageConfig(
        val antiLostEnabled: Boolean,
        val imageAutoplay: Int,
        val slotMask: Int?,
        val antiLostValid: Boolean?,
        val batteryMode: Int?,
        val numberStyle: Int?,
        val inverted: Boolean?,
        val lowPowerMv: Int?
    ) : BluetoothTelemetryEvent
    data class MoteeDisplayMode(val mode: Int) : BluetoothTelemetryEvent
    data class MoteeRefreshLock(val enabled: Boolean) : BluetoothTelemetryEvent
    /**
     * Each data object is a single instance whose toString is its name, so it is matched with `is`
     * or == and carries no per-event data.
     */
    data object MoteeRefreshLockRejected : BluetoothTelemetryEvent
    data object MoteeRefreshCompleted : BluetoothTelemetryEvent
    /**
     * line has a default but detail, declared after it, does not, so a call that leaves out line
     * must pass detail by name.
     */
    data class TransferResult(
        val success: Boolean,
        val imageIndex: Int?,
        val line: Int? = null,
        val detail: String
    ) : BluetoothTelemetryEvent
    data object DeviceNameUpdated : BluetoothTelemetryEvent
    data object StandardFlashCleared : BluetoothTelemetryEvent
    data object StandardDeviceBusy : BluetoothTelemetryEvent
    data object StandardRefreshAcknowledged : BluetoothTelemetryEvent
    data class StandardImageEndMarker(
        val imageIndex: Int,
        val colorCount: Int,
        val colorMatches: Boolean,
        val detail: String
    ) : BluetoothTelemetryEvent
    /**
     * No range checks are made here, so any packetSequence or imageIndex a producer passes is kept
     * unchanged.
     */
    data class StandardV2PacketStatus(
        val imageIndex: Int,
        val packetSequence: Int,
        val succeeded: Boolean
    ) : BluetoothTelemetryEvent
}
