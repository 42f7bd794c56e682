/*
 * Immutable record of one gallery image, with every field required and compared for equality.
 */
package com.android.inkako

internal data class RemoteGalleryImage(
    val id: Int,
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val sortOrder: Int
)
