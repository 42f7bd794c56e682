/*
 * Holds an album's order key, title, subtitle and whether it is official.
 */
package com.android.inkako.gallery

data class GalleryAlbumOrderItem(
    val key: String,
    val title: String,
    val subtitle: String,
    val isOfficial: Boolean
)
