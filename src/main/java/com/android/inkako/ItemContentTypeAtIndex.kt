/*
 * Turns a per-item content-type function into a lookup by index into items.
 */
package com.android.inkako

class ItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
