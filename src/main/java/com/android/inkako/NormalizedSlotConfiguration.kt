/*
 * Loads a device's slot configuration by its storage key and legacy address, then normalizes it to
 * the device's slot count.
 */
package com.android.inkako

import com.android.inkako.bluetooth.StandardApplicationSlotConfiguration
import com.android.inkako.bluetooth.StandardApplicationSlotStore

private fun normalizedSlotConfiguration(
    slotStore: StandardApplicationSlotStore,
    device: BluetoothNdbDevice,
): StandardApplicationSlotConfiguration = slotStore
    .configuration(device.applicationStorageKey, device.legacyApplicationAddress)
    .normalized(device.applicationSlotCount)
