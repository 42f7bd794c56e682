/*
 * Derives the extension and local cache file name from a firmware URL, ignoring any fragment and
 * query.
 */
package com.android.inkako.bluetooth

object BluetoothFirmwareOtaPolicy {
    fun packageExtension(fileUrl: String): String = fileUrl
        .substringBefore('#')
        .substringBefore('?')
        .substringAfterLast('/', missingDelimiterValue = "")
        .substringAfterLast('.', missingDelimiterValue = "")
        .lowercase()

    fun isDfuInstallablePackage(fileUrl: String): Boolean =
        packageExtension(fileUrl) in setOf("zip", "uarp")

    fun cacheFileName(fileUrl: String, firmwareId: Int): String {
        val name = fileUrl
            .substringBefore('#')
            .substringBefore('?')
            .substringAfterLast('/')
            .trim()
        // A trailing "/" leaves an empty name, so id 7 falls back to "firmware-7.zip".
        val usable = name.isNotEmpty() &&
            name != "." &&
            name != ".." &&
            '\\' !in name
        if (usable) return name

        // No usable file name in the URL: build one from the firmware id.
        val extension = packageExtension(fileUrl).ifEmpty { "zip" }
        return "firmware-$firmwareId.$extension"
    }
}
