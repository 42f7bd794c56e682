/*
 * Maps stored type strings to application types.
 */
package com.android.inkako.bluetooth

enum class StandardApplicationType(val storageValue: String) {
    IMAGE(storageValue = "image");

    companion object {
        fun fromStorage(value: String?): StandardApplicationType {
            val cleanValue = value?.trim()
            // The match is trimmed and ignores case; null or unmatched values, such as "video",
            // fall back to IMAGE.
            return entries.firstOrNull { item ->
                item.storageValue.equals(cleanValue, ignoreCase = true)
            } ?: IMAGE
        }
    }
}
