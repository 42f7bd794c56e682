/*
 * Holds one image entry of a local album: where it lives, optional file metadata and dimensions,
 * and a required creation timestamp.
 */
package com.android.inkako.gallery

data class LocalAlbumImageRef(
    val id: String,
    val uri: String,
    val displayName: String? = null,
    val mimeType: String? = null,
    val sizeBytes: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val createdAt: Long
) {
    // Alternate names for uri and createdAt.
    val contentUri: String get() = uri
    val addedAt: Long get() = createdAt
}
