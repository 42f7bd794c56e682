/*
 * Names the two kinds of transfer that BluetoothProjectionTransferState records.
 */
package com.android.inkako

internal enum class BluetoothProjectionKind {
    SingleImage,
    ApplicationSync,
}
