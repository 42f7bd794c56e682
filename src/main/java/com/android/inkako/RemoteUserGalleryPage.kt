/*
 * One page of gallery items, plus whether more pages follow.
 */
package com.android.inkako

internal data class RemoteUserGalleryPage<T>(
    val items: List<T>,
    val more: Boolean,
)
