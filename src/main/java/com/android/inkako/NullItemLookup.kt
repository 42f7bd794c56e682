/*
 * Ignores its item and always returns null.
 */
package com.android.inkako

internal object NullItemLookup : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
