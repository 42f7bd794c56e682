package com.android.inkako

import android.net.Uri

import com.android.inkako.gallery.LocalAlbum
import com.android.inkako.gallery.LocalAlbumStore

internal fun importAlbumImages(
    store: LocalAlbumStore,
    albumId: String,
    importUris: List<Uri>,
): Result<Pair<LocalAlbum, List<LocalAlbum>>> = runCatching {
    // addImages runs first, so loadAlbums is skipped if the import throws. An album that no
    // longer exists fails the result as well.
    checkNotNull(store.addImages(albumId, importUris)) to store.loadAlbums()
}
