package com.android.inkako

import java.util.Comparator
import kotlin.comparisons.compareValues

// 按 Pair 的 first 升序比较
class StandardTransferErrorCompareBy : Comparator<Pair<Int, Int>> {
    /**
     * Orders failed (image index, packet) pairs by image index, lowest first.
     */
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int = compareValues(a.first, b.first)
}
