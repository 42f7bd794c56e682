package com.android.inkako

/** Identifies one managed Bluetooth or NFC device entry. */
internal sealed interface ManagedDeviceKey {
    /**
     * Bluetooth and Nfc keys never compare equal, even with identical strings.
     */
    data class Bluetooth(val stableKey: String) : ManagedDeviceKey
    data class Nfc(val id: String) : ManagedDeviceKey
}
