package com.android.inkako

import java.util.Comparator
import kotlin.comparisons.compareValues

// 先按旧排序，相等时再按 Pair 的 second 升序比较
class StandardTransferErrorThenBy<T>(private val previous: Comparator<T>) : Comparator<T> {
    /**
     * Ties on the previous comparator fall back to second; a null second sorts before any non-null
     * one.
     */
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b) // 旧排序 只有在旧排序相等时 才执行下面
        return if (previousCompare != 0) previousCompare else compareValues(
            (a as Pair<*, *>).second as Comparable<*>?,
            (b as Pair<*, *>).second as Comparable<*>?
        )
    }
}
