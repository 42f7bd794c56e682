/*
 * Holds nullable model, protocol, chip and SKU fields beside a required raw string.
 */
package com.android.inkako.bluetooth

data class PrinterDeviceInfo(
    val model: String?,
    val protocol: String?,
    val chipProvider: String?,
    val sku: String?,
    val raw: String
)
