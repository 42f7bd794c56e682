/*
 * Turns a per-card key function into an index-based lookup over items.
 */
package com.android.inkako

internal class OfficialRecommendItemKey(
    private val key: (RemoteCard) -> Any,
    private val items: List<RemoteCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
