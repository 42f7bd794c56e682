package com.android.inkako.bluetooth

/**
 * Prevents an asynchronous preparation from being applied after a newer request
 * or to a different device or connection.
 */
class BluetoothAsyncPreparationGate {
    private var generation = 0L

    @Synchronized
    fun begin(
        deviceAddress: String,
        family: BluetoothDeviceFamily
    ): BluetoothAsyncPreparationToken {
        // Each begin supersedes all earlier tokens, so only the newest preparation can pass
        // accepts.
        generation += 1L
        return BluetoothAsyncPreparationToken(generation, deviceAddress, family)
    }

    @Synchronized
    fun invalidate() {
        // Makes every outstanding token stale without issuing a new one.
        generation += 1L
    }

    @Synchronized
    fun accepts(
        token: BluetoothAsyncPreparationToken,
        currentDeviceAddress: String?,
        currentFamily: BluetoothDeviceFamily?,
        transportReady: Boolean
    ): Boolean = transportReady &&
        token.generation == generation &&
        token.deviceAddress.equals(currentDeviceAddress, ignoreCase = true) &&
        token.family == currentFamily
}
