/*
 * Holds one remotely listed firmware release, including its target hardware, screen and file
 * location; both derived properties defer to BluetoothFirmwareOtaPolicy, judging only by fileUrl.
 */
package com.android.inkako.bluetooth

data class BluetoothFirmwareRemoteInfo(
    val id: Int,
    val targetModel: String?,
    val hardwareRevision: String?,
    val transportType: String?,
    val screenPixelWidth: Int?,
    val screenPixelHeight: Int?,
    val colorCount: Int?,
    val version: String,
    val versionCode: Int?,
    val fileUrl: String,
    val fileSize: Long?,
    val checksum: String?,
    val releaseNotes: String?,
    val forceUpdate: Boolean,
) {
    /**
     * Computed on each read rather than stored, so a copy with a changed fileUrl reports matching
     * values.
     */
    val packageExtension: String
        get() = BluetoothFirmwareOtaPolicy.packageExtension(fileUrl)

    val isDfuInstallablePackage: Boolean
        get() = BluetoothFirmwareOtaPolicy.isDfuInstallablePackage(fileUrl)
}
