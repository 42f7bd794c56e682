/*
 * Content-type function that returns null for every item, so all items share one content type.
 */
package com.android.inkako

internal class DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
