/*
 * Ignores its argument and returns null for any input, so every call yields the same value.
 */
package com.android.inkako

internal class OfficialRecommendNullContentType : (Any?) -> Any? {
    override fun invoke(type: Any?): Any? = null
}
