package com.android.inkako.creation

import kotlin.jvm.functions.Function1

/**
 * Maps every item to null, whatever its value; the result type is Nothing?.
 */
internal object NullableItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
