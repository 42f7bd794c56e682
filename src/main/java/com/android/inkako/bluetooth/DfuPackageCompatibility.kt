/*
 * Checks a firmware package name, accepting only a .zip or .uarp extension in any letter case, and
 * renames it to .zip.
 */
package com.android.inkako.bluetooth

object DfuPackageCompatibility {
    fun normalizedPackageName(displayName: String): String {
        val name = displayName.trim()
        require(name.isNotEmpty()) { "Firmware package name is missing" }
        val extension = name.substringAfterLast('.', "").lowercase()
        require(extension == "zip" || extension == "uarp") {
            "Only ZIP or UARP Nordic DFU packages are supported"
        }
        // Only the last extension is swapped, so "fw.UARP" becomes "fw.zip".
        return "${name.substringBeforeLast('.')}.zip"
    }
}
