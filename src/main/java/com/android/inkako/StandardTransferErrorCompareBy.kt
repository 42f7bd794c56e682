package com.android.inkako

import java.util.Comparator
import kotlin.comparisons.compareValues

// 按 Pair 的 first 升序比较
class StandardTransferErrorCompareBy<T>() : Comparator<T> {
    /**
     * Throws unless both items are Pairs with Comparable or null firsts; nulls sort first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<*, *>).first as Comparable<*>?, (b as Pair<*, *>).first as Comparable<*>?)
}
