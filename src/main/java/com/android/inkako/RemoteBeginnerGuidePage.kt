/*
 * Holds one page of beginner guides and whether more pages follow.
 */
package com.android.inkako

internal data class RemoteBeginnerGuidePage(
    val items: List<RemoteBeginnerGuide>,
    val more: Boolean
)
