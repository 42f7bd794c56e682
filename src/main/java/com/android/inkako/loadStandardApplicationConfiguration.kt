/*
 * Reads a device's application slot configuration and normalizes it to that device's slot count.
 */
package com.android.inkako

import com.android.inkako.bluetooth.StandardApplicationSlotConfiguration
import com.android.inkako.bluetooth.StandardApplicationSlotStore

internal suspend fun loadStandardApplicationConfiguration(
    applicationSlotStore: StandardApplicationSlotStore,
    device: BluetoothNdbDevice,
): StandardApplicationSlotConfiguration {
    // The store receives both the device's storage key and its legacy address to find the
    // configuration.
    return applicationSlotStore.configuration(
        device.applicationStorageKey,
        device.legacyApplicationAddress,
    ).normalized(device.applicationSlotCount)
}
