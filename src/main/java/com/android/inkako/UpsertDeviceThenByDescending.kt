/*
 * Keeps a previous device ordering and breaks its ties by signal strength, strongest first.
 */
package com.android.inkako

import java.util.Comparator
import kotlin.comparisons.compareValues

// 先按旧排序，相等时再按 rssi 降序比较
internal class UpsertDeviceThenByDescending(private val previous: Comparator<BluetoothNdbDevice>) : Comparator<BluetoothNdbDevice> {
    override fun compare(a: BluetoothNdbDevice, b: BluetoothNdbDevice): Int {
        val previousCompare = previous.compare(a, b) // 旧排序 只有在旧排序相等时 才执行下面
        // b comes first in compareValues, so an rssi of -40 sorts ahead of -70.
        return if (previousCompare != 0) previousCompare else compareValues(b.rssi, a.rssi)
    }
}
