/*
 * Turns a per-item key lambda into a lookup by position in the list.
 */
package com.android.inkako.creation

internal class ItemKeyProvider<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
