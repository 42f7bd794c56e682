/*
 * Turns a per-card content type function into an index-based one by reading items[index].
 */
package com.android.inkako

internal class OfficialRecommendItemContentType(
    private val contentType: (RemoteCard) -> Any?,
    private val items: List<RemoteCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
