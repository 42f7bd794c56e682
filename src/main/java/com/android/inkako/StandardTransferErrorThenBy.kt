package com.android.inkako

import java.util.Comparator
import kotlin.comparisons.compareValues

// 先按旧排序，相等时再按 Pair 的 second 升序比较
class StandardTransferErrorThenBy(private val previous: Comparator<Pair<Int, Int>>) : Comparator<Pair<Int, Int>> {
    /**
     * Ties on the previous comparator fall back to second, the packet index, lowest first.
     */
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int {
        val previousCompare = previous.compare(a, b) // 旧排序 只有在旧排序相等时 才执行下面
        return if (previousCompare != 0) previousCompare else compareValues(a.second, b.second)
    }
}
