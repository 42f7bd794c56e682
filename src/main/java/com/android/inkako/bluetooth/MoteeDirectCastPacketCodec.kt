/*
 * Builds the write sequence that casts one encoded image straight to the display, and recognizes
 * its two closing refresh packets by content. An empty write, 16-byte data chunks, then refresh
 * and refresh-lock commands always come in this order, each with its own delay.
 */
package com.android.inkako.bluetooth

object MoteeDirectCastPacketCodec {
    const val IMAGE_DATA_CHUNK_SIZE = 16

    const val REFRESH_COMMAND = 0x01
    const val REFRESH_LOCK_COMMAND = 0xe5

    fun buildImageSequence(encodedData: ByteArray): List<BleWritePacket> {
        require(encodedData.isNotEmpty()) { "encodedData must not be empty" }
        // Exactly 65536 bytes is still accepted; one byte more fails.
        require(encodedData.size <= 0x10000) { "MOTEE RAM image exceeds 16-bit offset space" }

        val packets = mutableListOf<BleWritePacket>()
        packets += BleWritePacket(byteArrayOf(), delayAfterMs = 80)
        // A 40-byte image yields six packets: empty, 16, 16, 8 bytes, refresh, refresh lock.
        var offset = 0
        while (offset < encodedData.size) {
            val endExclusive = minOf(offset + IMAGE_DATA_CHUNK_SIZE, encodedData.size)
            packets += BleWritePacket(
                bytes = encodedData.copyOfRange(offset, endExclusive),
                delayAfterMs = 30
            )
            offset = endExclusive
        }
        packets += BleWritePacket(byteArrayOf(REFRESH_COMMAND.toByte(), 0x01), delayAfterMs = 300)
        // This packet alone sets requireResponse explicitly.
        packets += BleWritePacket(
            bytes = byteArrayOf(REFRESH_LOCK_COMMAND.toByte(), 0x01),
            delayAfterMs = 80,
            requireResponse = true
        )
        return packets
    }

    fun isRefreshPacket(bytes: ByteArray): Boolean {
        // Exact byte match, so a longer packet starting with the same two bytes is not recognized.
        return bytes.contentEquals(byteArrayOf(REFRESH_COMMAND.toByte(), 0x01))
    }

    fun isRefreshLockPacket(bytes: ByteArray): Boolean {
        return bytes.contentEquals(byteArrayOf(REFRESH_LOCK_COMMAND.toByte(), 0x01))
    }
}
