/*
 * Summarises one user gallery: owner, cover, image count and preview URLs.
 */
package com.android.inkako

internal data class RemoteUserGallery(
    val id: Long,
    val title: String,
    val ownerName: String,
    val coverUrl: String,
    val imageCount: Int,
    val previewUrls: List<String>,
    val updatedAt: String
)
