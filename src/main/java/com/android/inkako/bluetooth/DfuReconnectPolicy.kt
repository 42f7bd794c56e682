/*
 * Simple boolean checks for reconnecting after a firmware update: whether to schedule a reconnect,
 * and whether it may run now.
 */
package com.android.inkako.bluetooth

object DfuReconnectPolicy {
    const val SUCCESS_RECONNECT_DELAY_MS = 1_200L

    /**
     * True only when every precondition holds; an active GATT connection or a busy transfer blocks
     * it.
     */
    fun canExecute(
        targetStillCurrent: Boolean,
        hasActiveGatt: Boolean,
        bluetoothEnabled: Boolean,
        permissionGranted: Boolean,
        transferBusy: Boolean,
    ): Boolean = targetStillCurrent &&
        !hasActiveGatt &&
        bluetoothEnabled &&
        permissionGranted &&
        !transferBusy

    fun shouldSchedule(completed: Boolean, hasTarget: Boolean): Boolean =
        completed && hasTarget
}
