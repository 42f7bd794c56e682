package com.android.inkako

import java.util.Comparator
import kotlin.comparisons.compareValues

// 先按旧排序，相等时再按 rssi 降序比较
class UpsertDeviceThenByDescending<T>(private val previous: Comparator<T>) : Comparator<T> {
    /**
     * Swapping b and a puts stronger signal first: rssi -40 sorts before -70.
     */
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b) // 旧排序 只有在旧排序相等时 才执行下面
        return if (previousCompare != 0) previousCompare else compareValues(
            (b as BluetoothNdbDevice).rssi,
            (a as BluetoothNdbDevice).rssi
        )
    }
}
