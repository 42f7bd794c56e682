/*
 * Creates an album, then reloads the full album list, and returns both as a pair inside a Result
 * that catches any exception.
 */
package com.android.inkako

import com.android.inkako.gallery.LocalAlbumStore

class CreateLocalAlbumResult(
    private val localAlbumStore: LocalAlbumStore,
    private val title: String,
) {
    operator fun invoke() = runCatching {
        localAlbumStore.createAlbum(title) to localAlbumStore.loadAlbums()
    }
}
