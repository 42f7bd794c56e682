/*
 * Turns sent packets into a sending fraction capped at 0.98; zero or negative totals give 0.
 */
package com.android.inkako.bluetooth

/** 发送阶段进度最高为98%。 */
object BluetoothTransferProgress {
    fun sending(sentPackets: Int, totalPackets: Int): Float {
        if (totalPackets <= 0) return 0f
        val ratio = sentPackets.coerceIn(0, totalPackets).toFloat() / totalPackets.toFloat()
        return ratio.coerceAtMost(0.98f)
    }
}
