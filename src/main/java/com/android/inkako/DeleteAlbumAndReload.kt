/*
 * Deletes the album by id, then reloads the list; a throw from either step fails the Result.
 */
package com.android.inkako

import com.android.inkako.gallery.LocalAlbum
import com.android.inkako.gallery.LocalAlbumStore

internal fun deleteAlbumAndReload(
    store: LocalAlbumStore,
    album: LocalAlbum,
): Result<List<LocalAlbum>> = runCatching {
    store.deleteAlbum(album.id)
    store.loadAlbums()
}
