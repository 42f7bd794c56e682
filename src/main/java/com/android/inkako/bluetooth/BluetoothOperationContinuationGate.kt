/*
 * Gives each operation a generation number so that stale continuations fail accepts() once a newer
 * begin() or an invalidate() happens. All methods lock the instance.
 */
package com.android.inkako.bluetooth

internal class BluetoothOperationContinuationGate {
    private var generation = 0L
    private var activeGeneration: Long? = null

    @Synchronized
    fun begin(): Long {
        generation += 1L
        activeGeneration = generation
        return generation
    }

    @Synchronized
    fun accepts(candidate: Long): Boolean = activeGeneration == candidate

    @Synchronized
    fun current(): Long? = activeGeneration

    @Synchronized
    fun invalidate() {
        // Bumping here means a later begin() never reissues the invalidated number.
        generation += 1L
        activeGeneration = null
    }
}
