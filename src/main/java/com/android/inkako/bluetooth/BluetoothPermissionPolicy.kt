/*
 * Maps an SDK level to the runtime Bluetooth permissions, whether scanning needs location
 * services, and whether DFU needs notification permission.
 */
package com.android.inkako.bluetooth

import android.Manifest

internal object BluetoothPermissionPolicy {
    private const val ANDROID_12_API = 31
    private const val ANDROID_13_API = 33

    fun forSdk(sdkInt: Int): BluetoothRuntimePermissionPolicy {
        // Zero or negative levels throw IllegalArgumentException.
        require(sdkInt > 0)
        return BluetoothRuntimePermissionPolicy(
            requiredPermissions = if (sdkInt >= ANDROID_12_API) {
                listOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                )
            } else {
                listOf(Manifest.permission.ACCESS_FINE_LOCATION)
            },
            locationServiceRequiredForScan = sdkInt < ANDROID_12_API,
            notificationPermissionRequiredForDfu = sdkInt >= ANDROID_13_API
        )
    }
}
