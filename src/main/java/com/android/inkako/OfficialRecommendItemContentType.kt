package com.android.inkako

/**
 * Index-to-card adapter for content type; index must be within items.
 */
internal class OfficialRecommendItemContentType(
    private val contentType: Function1<RemoteCard, Any?>,
    private val items: List<RemoteCard>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
