/*
 * Puts devices with serviceMatched true ahead of the rest, because swapping b and a in
 * compareValues makes the order descending.
 */
package com.android.inkako

import java.util.Comparator
import kotlin.comparisons.compareValues

// 按 serviceMatched 降序比较
internal class UpsertDeviceCompareByDescending : Comparator<BluetoothNdbDevice> {
    override fun compare(a: BluetoothNdbDevice, b: BluetoothNdbDevice): Int =
        compareValues(b.serviceMatched, a.serviceMatched)
}
