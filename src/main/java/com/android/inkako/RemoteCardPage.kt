/*
 * Holds one page of remote cards and whether more pages exist.
 */
package com.android.inkako

data class RemoteCardPage(
    val items: List<RemoteCard>,
    val more: Boolean
)
