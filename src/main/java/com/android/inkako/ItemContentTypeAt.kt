/*
 * Adapts an item-based content type function to index-based lookup in items.
 */
package com.android.inkako

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
