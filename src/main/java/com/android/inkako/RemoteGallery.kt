/*
 * Immutable gallery summary; previewUrls defaults to an empty list when omitted.
 */
package com.android.inkako

internal data class RemoteGallery(
    val id: Int,
    val title: String,
    val subtitle: String,
    val coverUrl: String,
    val imageCount: Int,
    val previewUrls: List<String> = emptyList()
)
