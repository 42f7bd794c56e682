package com.android.inkako

import java.util.Comparator
import kotlin.comparisons.compareValues

// 按 serviceMatched 降序比较
class UpsertDeviceCompareByDescending<T>() : Comparator<T> {
    /**
     * Arguments are swapped, so serviceMatched true sorts before false.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as BluetoothNdbDevice).serviceMatched, (a as BluetoothNdbDevice).serviceMatched)
}
