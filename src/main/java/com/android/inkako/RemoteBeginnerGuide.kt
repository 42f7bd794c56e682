/*
 * A guide entry keyed by an Int id, with text and URL strings.
 */
package com.android.inkako

internal data class RemoteBeginnerGuide(
    val id: Int,
    val title: String,
    val subtitle: String,
    val coverUrl: String,
    val linkUrl: String,
)
