/*
 * Pairs an order key with an optional local album or cloud gallery.
 */
package com.android.inkako

import com.android.inkako.gallery.LocalAlbum

/**
 * Both sources default to null, so either can be left out.
 */
private data class GalleryHomeAlbumEntry(
    val orderKey: String,
    val localAlbum: LocalAlbum? = null,
    val cloudGallery: RemoteUserGallery? = null
)
