/*
 * Holds the per-model display parameters of a Bluetooth NDB device and looks up its GATT profile
 * from the device family. Unset screen code and size default to 5 and 528 by 768.
 */
package com.android.inkako

import com.android.inkako.bluetooth.BluetoothDeviceFamily
import com.android.inkako.bluetooth.BluetoothGattProfile
import com.android.inkako.bluetooth.BluetoothProtocolCatalog

/** Per-model display parameters of a Bluetooth NDB device. */
internal data class BluetoothNdbProfile(
    val modelName: String,
    val colorMode: BluetoothNdbColorMode,
    val family: BluetoothDeviceFamily,
    val screenCode: Int = 5,
    val width: Int = 528,
    val height: Int = 768,
    val sendRotationDegrees: Int? = null,
    val colorMappingJson: String? = null,
) {
    /**
     * Recomputed from the catalog on each read and may be null. It is declared in the body, so
     * equals, hashCode and copy ignore it.
     */
    val gattProfile: BluetoothGattProfile?
        get() = BluetoothProtocolCatalog.profileForFamily(family)
}
