/*
 * Pairs a battery percentage with a millivolt voltage; either may be null.
 */
package com.android.inkako.bluetooth

data class PrinterBatteryStatus(
    val percent: Int?,
    val voltageMv: Int?
)
