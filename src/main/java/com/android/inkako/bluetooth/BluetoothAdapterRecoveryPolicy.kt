package com.android.inkako.bluetooth

/** Decides whether to reconnect automatically once the Bluetooth adapter is powered on again. */
internal object BluetoothAdapterRecoveryPolicy {
    const val POWERED_ON_RECONNECT_DELAY_MS = 250L

    /**
     * Every condition must hold. An active GATT, a pending connection or a manual disconnect each
     * suppress the automatic reconnect.
     */
    fun shouldReconnectAfterPoweredOn(
        adapterPoweredOn: Boolean,
        permissionGranted: Boolean,
        hasTarget: Boolean,
        hasActiveGatt: Boolean,
        connectionInProgress: Boolean,
        manuallyDisconnected: Boolean
    ): Boolean = adapterPoweredOn &&
        permissionGranted &&
        hasTarget &&
        !hasActiveGatt &&
        !connectionInProgress &&
        !manuallyDisconnected
}
