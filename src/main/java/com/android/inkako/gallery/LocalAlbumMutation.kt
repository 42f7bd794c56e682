/*
 * Result of one album edit: normalized list, affected album, change flag, orphaned URIs.
 */
package com.android.inkako.gallery

data class LocalAlbumMutation(
    val albums: List<LocalAlbum>,
    val album: LocalAlbum?,
    val changed: Boolean,
    val orphanedUris: Set<String> = emptySet(),
)
