/*
 * A connection prompt is needed only when neither a Bluetooth nor an NFC target is ready.
 */
package com.android.inkako

fun requiresProjectionDeviceConnectionPrompt(
    hasReadyBluetoothTarget: Boolean,
    hasReadyNfcTarget: Boolean,
): Boolean = !hasReadyBluetoothTarget && !hasReadyNfcTarget
