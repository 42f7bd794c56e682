/*
 * A function object that ignores its argument and always returns null.
 */
package com.android.inkako.creation

internal object NullableItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
