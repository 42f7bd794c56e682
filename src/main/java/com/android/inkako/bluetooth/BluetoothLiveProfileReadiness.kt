/*
 * Decides, per device family, whether a live profile must be confirmed before projection, and
 * which telemetry event counts as that confirmation.
 */
package com.android.inkako.bluetooth

internal object BluetoothLiveProfileReadiness {
    fun requiredBeforeProjection(family: BluetoothDeviceFamily): Boolean = when (family) {
        BluetoothDeviceFamily.STANDARD_EINK,
        BluetoothDeviceFamily.NRF_EPD,
        BluetoothDeviceFamily.MOTEE -> true
        BluetoothDeviceFamily.THERMAL_PRINTER,
        BluetoothDeviceFamily.INKCARD,
        BluetoothDeviceFamily.UNKNOWN -> false
    }

    fun confirmedBy(
        family: BluetoothDeviceFamily,
        event: BluetoothTelemetryEvent
    ): Boolean = when (family) {
        // Standard e-ink needs a ScreenInfo with a positive size and 2, 4, 6 or 8 colours, so
        // 250x122 with 3 colours is not confirmed.
        BluetoothDeviceFamily.STANDARD_EINK -> event is BluetoothTelemetryEvent.ScreenInfo &&
                event.width > 0 &&
                event.height > 0 &&
                event.colorCount in setOf(2, 4, 6, 8)
        // An NRF_EPD config passes with any positive colour count, not just the fixed set above.
        BluetoothDeviceFamily.NRF_EPD -> event is BluetoothTelemetryEvent.NrfConfig &&
                event.width > 0 &&
                event.height > 0 &&
                event.colorCount > 0
        // Any MoteeStatus event confirms this family, whatever its contents.
        BluetoothDeviceFamily.MOTEE -> event is BluetoothTelemetryEvent.MoteeStatus
        // These families never confirm, and requiredBeforeProjection never asks them to.
        BluetoothDeviceFamily.THERMAL_PRINTER,
        BluetoothDeviceFamily.INKCARD,
        BluetoothDeviceFamily.UNKNOWN -> false
    }
}
