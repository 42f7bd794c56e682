/*
 * Lists the device kinds and their capability flags. AndroidDfuManager.start rejects
 * THERMAL_PRINTER, INKCARD and UNKNOWN because their supportsNordicDfu is false.
 */
package com.android.inkako.bluetooth

enum class BluetoothDeviceFamily(
    val displayName: String,
    val supportsImageProjection: Boolean,
    val supportsNordicDfu: Boolean
) {
    STANDARD_EINK("标准墨水屏", true, true),
    THERMAL_PRINTER("热敏打印机", false, false),
    NRF_EPD("NRF EPD", true, true),
    MOTEE("motee", true, true),
    INKCARD("inkcard", true, false),
    UNKNOWN("未知 BLE 设备", false, false)
}
