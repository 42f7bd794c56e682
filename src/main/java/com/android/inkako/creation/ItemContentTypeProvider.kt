/*
 * Turns a per-item content-type lambda into a lookup by position in the list.
 */
package com.android.inkako.creation

internal class ItemContentTypeProvider<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
