/*
 * Wraps either a Bluetooth or an NFC device behind one view of size, color count, transport label,
 * lookup key and render-profile signature. Keys are prefixed "ble:" or "nfc:", so IDs from the two
 * transports cannot collide. Every property is evaluated once when the target is built, so a
 * target keeps the device values it had when it was wrapped. Data-class equality uses only the
 * wrapped device.
 */
package com.android.inkako

internal sealed interface ProjectionPreviewTarget {
    val key: String
    val renderProfileSignature: String
    val deviceName: String
    val width: Int
    val height: Int
    val colorCount: Int
    val transportName: String

    data class Bluetooth(
        val device: BluetoothNdbDevice
    ) : ProjectionPreviewTarget {
        override val key = "ble:${device.address}"
        override val renderProfileSignature = getApplicationOutputProfileSignature(device)
        override val deviceName = device.name
        override val width = device.profile.width
        override val height = device.profile.height
        override val colorCount = device.profile.colorMode.colorCount
        override val transportName = "蓝牙"

        /**
         * Everything prepareProjection reads from the Bluetooth profile, so pre-encoded preview
         * data is sent only while none of it has changed.
         */
        private fun getApplicationOutputProfileSignature(device: BluetoothNdbDevice): String {
            val profile = device.profile
            // Joining with ':' turns a 296x128 two-color profile into
            // "ble:<address>:<family>:<model>:296x128:2:…". A null rotation or mapping becomes an
            // empty field, and the mapping JSON contributes only its hash.
            return listOf(
                "ble:${device.address}",
                profile.family.name,
                profile.modelName,
                "${profile.width}x${profile.height}",
                profile.colorMode.colorCount,
                profile.screenCode,
                profile.sendRotationDegrees ?: "",
                profile.colorMappingJson?.hashCode() ?: "",
            ).joinToString(":")
        }
    }

    data class Nfc(
        val device: AndroidNfcDevice
    ) : ProjectionPreviewTarget {
        override val key = "nfc:${device.id}"
        /**
         * Covers only the id, size and color count, for example "nfc:<id>:400x300:<count>".
         */
        override val renderProfileSignature =
            "$key:${device.screenWidth}x${device.screenHeight}:${nfcColorCount(device.colorSupportCode)}"
        override val deviceName = device.displayName
        override val width = device.screenWidth
        override val height = device.screenHeight
        override val colorCount = nfcColorCount(device.colorSupportCode)
        override val transportName = "NFC"
    }
}

