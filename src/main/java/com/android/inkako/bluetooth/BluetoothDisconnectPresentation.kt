/*
 * Texts built by BluetoothDisconnectPolicy; errorMessage is null only for plain disconnects.
 */
package com.android.inkako.bluetooth

data class BluetoothDisconnectPresentation(
    val statusMessage: String,
    val detailMessage: String,
    val errorMessage: String?,
)
