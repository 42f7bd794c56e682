/*
 * Maps a gallery to its id, for places that take a key function.
 */
package com.android.inkako

internal object GalleryIdGetter : (RemoteUserGallery) -> Long {
    override fun invoke(gallery: RemoteUserGallery): Long = gallery.id
}
