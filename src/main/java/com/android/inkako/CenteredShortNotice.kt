/*
 * Pairs a notice's text with an id; being private, it is visible only in this file.
 */
package com.android.inkako

private data class CenteredShortNotice(
    val id: Long,
    val text: String,
)
