/*
 * Immutable page pairing a list of gallery images with the more flag; both are required.
 */
package com.android.inkako

internal data class RemoteGalleryImagePage(val items: List<RemoteGalleryImage>, val more: Boolean)
