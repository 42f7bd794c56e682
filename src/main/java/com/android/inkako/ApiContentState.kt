/*
 * Holds one snapshot of remote content lists and bootstrap data, plus a loading flag and message.
 */
package com.android.inkako

internal data class ApiContentState(
    val loading: Boolean = false,
    val message: String = "",
    val banners: List<RemoteBanner> = emptyList(),
    val galleries: List<RemoteGallery> = emptyList(),
    val cards: List<RemoteCard> = emptyList(),
    val bootstrap: RemoteAppBootstrap = RemoteAppBootstrap(),
)
