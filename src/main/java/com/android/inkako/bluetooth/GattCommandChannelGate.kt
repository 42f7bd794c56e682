/*
 * Reports the GATT command channel as busy while any metadata read or control write is pending, in
 * flight or queued. After a rejected write, it aborts exactly when a user operation is active.
 */
package com.android.inkako.bluetooth

internal object GattCommandChannelGate {
    fun isBusy(
        metadataFamilyPending: Boolean,
        metadataReadInFlight: Boolean,
        metadataReadsQueued: Boolean,
        controlWriteInFlight: Boolean,
        controlWritesQueued: Boolean,
    ): Boolean =
        metadataFamilyPending ||
            metadataReadInFlight ||
            metadataReadsQueued ||
            controlWriteInFlight ||
            controlWritesQueued

    fun shouldAbortAfterWriteRejection(userOperationActive: Boolean): Boolean = userOperationActive
}
