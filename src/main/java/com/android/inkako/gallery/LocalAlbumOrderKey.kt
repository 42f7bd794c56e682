package com.android.inkako.gallery

/**
 * Key of a local album in the gallery home order. The prefix keeps local album ids apart from
 * the keys of other kinds of albums in the same order list.
 */
fun localAlbumOrderKey(albumId: String): String = "local:$albumId"
