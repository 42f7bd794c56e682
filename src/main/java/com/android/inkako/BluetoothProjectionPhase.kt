/*
 * Lists transfer phases; only the first three count as active in BluetoothProjectionTransferState.
 */
package com.android.inkako

internal enum class BluetoothProjectionPhase {
    Preparing,
    Sending,
    WaitingForConfirmation,
    Succeeded,
    Failed,
    Cancelled,
}
