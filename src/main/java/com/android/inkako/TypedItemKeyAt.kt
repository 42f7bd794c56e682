/*
 * Turns a per-item key function into an index-based one. It throws if the index is out of range.
 */
package com.android.inkako

private class TypedItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
