/*
 * Renames an album by its id, then reloads all albums, returning the fresh list or the caught
 * failure as a Result.
 */
package com.android.inkako

import com.android.inkako.gallery.LocalAlbum
import com.android.inkako.gallery.LocalAlbumStore

internal fun renameLocalAlbumAndReload(
    store: LocalAlbumStore,
    album: LocalAlbum,
    title: String
): Result<List<LocalAlbum>> {
    return runCatching {
        store.renameAlbum(album.id, title)
        store.loadAlbums()
    }
}
