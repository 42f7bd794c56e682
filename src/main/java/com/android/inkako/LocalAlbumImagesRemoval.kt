/*
 * Removes images from an album, then reloads every album; runCatching turns an exception from
 * either step into a failed Result.
 */
package com.android.inkako

import com.android.inkako.gallery.LocalAlbum
import com.android.inkako.gallery.LocalAlbumStore

internal fun removeLocalAlbumImagesAndReload(
    store: LocalAlbumStore,
    albumId: String,
    imageIds: Set<String>
): Result<List<LocalAlbum>> {
    return runCatching {
        store.removeImages(albumId, imageIds)
        store.loadAlbums()
    }
}
