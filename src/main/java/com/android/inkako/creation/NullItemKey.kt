/*
 * Key function that ignores its item and always returns null.
 */
package com.android.inkako.creation

internal object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
