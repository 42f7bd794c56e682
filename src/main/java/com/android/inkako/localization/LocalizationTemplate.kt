package com.android.inkako.localization

/**
 * File-private, so only code in this file can build templates.
 */
private data class LocalizationTemplate(
    val source: String,
    val resourceName: String,
    val pattern: Regex,
)
