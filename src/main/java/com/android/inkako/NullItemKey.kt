/*
 * Acts as a key function that ignores its item and always returns null.
 */
package com.android.inkako

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
