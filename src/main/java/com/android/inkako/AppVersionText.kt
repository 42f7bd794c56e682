/*
 * Builds a version label from optional short and build versions, trimming both.
 */
package com.android.inkako

fun formatAppVersionText(shortVersion: String?, buildVersion: String?): String {
    val normalizedShortVersion = shortVersion?.trim().orEmpty().ifBlank { "1.0" }
    val normalizedBuildVersion = buildVersion?.trim().orEmpty()
    // Example: " 2.1 " and "45" give "2.1 (45)"; null build gives "2.1".
    return if (normalizedBuildVersion.isBlank()) {
        normalizedShortVersion
    } else {
        "$normalizedShortVersion ($normalizedBuildVersion)"
    }
}
