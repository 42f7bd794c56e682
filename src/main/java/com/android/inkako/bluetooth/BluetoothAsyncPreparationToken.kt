/*
 * A snapshot created by BluetoothAsyncPreparationGate.begin. The gate's accepts method compares
 * its generation, address and family.
 */
package com.android.inkako.bluetooth

class BluetoothAsyncPreparationToken internal constructor(
    internal val generation: Long,
    val deviceAddress: String,
    val family: BluetoothDeviceFamily
)
