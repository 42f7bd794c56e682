/*
 * Returns the store's album list and, being suspend, can only be called from a coroutine.
 */
package com.android.inkako

import com.android.inkako.gallery.LocalAlbumStore

internal class LoadLocalAlbumsAction(
    private val localAlbumStore: LocalAlbumStore,
) {
    suspend operator fun invoke() = localAlbumStore.loadAlbums()
}
