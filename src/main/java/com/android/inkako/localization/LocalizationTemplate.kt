package com.android.inkako.localization

/**
 * A runtime localization template loaded from the raw resource.
 */
internal data class LocalizationTemplate(
    val source: String,
    val resourceName: String,
    val pattern: Regex,
)
