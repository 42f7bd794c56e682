/*
 * Bundles task items under one key and title.
 */
package com.android.inkako

internal data class RemoteTaskGroup(
    val key: String,
    val title: String,
    val items: List<RemoteTaskItem>
)
