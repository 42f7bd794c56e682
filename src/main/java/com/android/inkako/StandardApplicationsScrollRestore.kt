/*
 * Saved list scroll position, the first visible index and its offset, keyed by device.
 */
package com.android.inkako

internal data class StandardApplicationsScrollRestore(
    val deviceKey: String,
    val firstVisibleItemIndex: Int,
    val firstVisibleItemScrollOffset: Int,
)
