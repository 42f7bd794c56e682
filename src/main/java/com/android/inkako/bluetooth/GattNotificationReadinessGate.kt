/*
 * Tracks one outstanding notification setup by characteristic UUID. begin records it, resolve
 * clears it and reports Ready or Failed, and cancel drops it.
 */
package com.android.inkako.bluetooth

import java.util.UUID

internal class GattNotificationReadinessGate {
    var expectedCharacteristicUuid: UUID? = null
        private set

    val isPending: Boolean
        get() = expectedCharacteristicUuid != null

    /**
     * Overwrites any pending UUID without reporting the earlier one.
     */
    fun begin(characteristicUuid: UUID) {
        expectedCharacteristicUuid = characteristicUuid
    }

    fun resolve(characteristicUuid: UUID, successful: Boolean): Result {
        // A different UUID, or a resolve while nothing is pending, leaves the pending state
        // unchanged.
        if (characteristicUuid != expectedCharacteristicUuid) return Result.Ignored
        expectedCharacteristicUuid = null
        return if (successful) Result.Ready else Result.Failed
    }

    fun cancel() {
        expectedCharacteristicUuid = null
    }

    sealed interface Result {
        data object Ignored : Result
        data object Ready : Result
        data object Failed : Result
    }
}
