/*
 * Turns a per-item key function into a lookup by index; the returned key is never null.
 */
package com.android.inkako

class ItemKeyAtIndex(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
