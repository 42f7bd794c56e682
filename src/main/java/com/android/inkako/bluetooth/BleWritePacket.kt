package com.android.inkako.bluetooth

/**
 * 单次写包。
 */
data class BleWritePacket(
    val bytes: ByteArray,
    val requireResponse: Boolean = false,
    val delayAfterMs: Long = 0L
)
