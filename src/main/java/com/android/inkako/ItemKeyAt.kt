/*
 * Adapts an item-based key function so a grid can ask for a key by index.
 */
package com.android.inkako

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
