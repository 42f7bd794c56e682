package com.android.inkako

/**
 * Maps a grid index to its card's key; index must be within items.
 */
internal class OfficialRecommendItemKey(
    private val key: Function1<RemoteCard, Any>,
    private val items: List<RemoteCard>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
