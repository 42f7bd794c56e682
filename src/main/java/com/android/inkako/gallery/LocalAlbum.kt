/*
 * Holds a local album and its images; the cover is the first listed image, or null when the album
 * has none.
 */
package com.android.inkako.gallery

data class LocalAlbum(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val images: List<LocalAlbumImageRef> = emptyList()
) {
    val coverImage: LocalAlbumImageRef?
        get() = images.firstOrNull()

    val imageCount: Int
        get() = images.size
}
