/*
 * Describes one gallery image with its URLs, pixel size and owning gallery id.
 */
package com.android.inkako

internal data class RemoteUserGalleryImage(
    val id: Long,
    val galleryId: Long,
    val title: String,
    val imageUrl: String,
    val thumbUrl: String,
    val width: Int,
    val height: Int,
    val updatedAt: String
) {
    /**
     * A blank or whitespace-only thumbUrl falls back to imageUrl.
     */
    val previewUrl: String
        get() = if (thumbUrl.isBlank()) imageUrl else thumbUrl
}
