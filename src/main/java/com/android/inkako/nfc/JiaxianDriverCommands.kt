/*
 * Holds two hex strings: driver commands and screen selection.
 */
package com.android.inkako.nfc

data class JiaxianDriverCommands(
    val driverHex: String,
    val screenSelectionHex: String
)
