/*
 * Frames an encoded e-paper image into BLE writes sized to the GATT payload.
 * secondColorPlaneOffset decides whether the data splits into two color planes; buildImageSequence
 * then sends a start write, each plane's chunks behind a two-byte header, and an end write.
 */
package com.android.inkako.bluetooth

object NrfEpdPacketCodec {
    fun secondColorPlaneOffset(encodedSize: Int, colorCount: Int, driverCode: Int): Int? {
        // Only three-color images of positive, even size are split.
        if (colorCount != 3 || encodedSize <= 0 || encodedSize % 2 != 0) return null
        // The low nibble of driverCode decides: 0x19 gives null, while 0x12 with 5000 bytes gives
        // 2500.
        return when (driverCode and 0x0f) {
            8, 9 -> null
            else -> encodedSize / 2
        }
    }

    fun buildImageSequence(
        encodedData: ByteArray,
        maxGattPayload: Int,
        interleavedWriteCount: Int = 10,
        secondColorPlaneOffset: Int? = null
    ): List<BleWritePacket> {
        require(encodedData.isNotEmpty()) { "encodedData must not be empty" }
        require(maxGattPayload >= 20) { "maxGattPayload must be at least the BLE default payload" }
        require(interleavedWriteCount >= 0) { "interleavedWriteCount must not be negative" }

        // Two bytes of each write go to the header, so a 20-byte payload carries 18 data bytes.
        val chunkSize = maxGattPayload - 2
        val planes = if (secondColorPlaneOffset != null) {
            // Both planes must be non-empty; the first is sent with selector 15, the second with
            // 0.
            require(secondColorPlaneOffset in 1 until encodedData.size)
            listOf(
                15 to encodedData.copyOfRange(0, secondColorPlaneOffset),
                0 to encodedData.copyOfRange(secondColorPlaneOffset, encodedData.size)
            )
        } else {
            listOf(15 to encodedData)
        }
        val packets = mutableListOf<BleWritePacket>()
        packets += BleWritePacket(byteArrayOf(0x01), requireResponse = true, delayAfterMs = 100)

        planes.forEach { (selector, plane) ->
            val chunkCount = (plane.size + chunkSize - 1) / chunkSize
            var writesSinceResponse = 0
            repeat(chunkCount) { index ->
                val start = index * chunkSize
                val endExclusive = minOf(start + chunkSize, plane.size)
                // Continuation chunks set the high nibble of the plane selector.
                val command = selector or if (index == 0) 0 else 0xf0
                // With 18-byte chunks a 40-byte plane gives writes of 20, 20 and 6 bytes; for
                // selector 15 the headers are 0x30 0x0f, then 0x30 0xff twice.
                val bytes = ByteArray(endExclusive + 2 - start)
                bytes[0] = 0x30
                bytes[1] = command.toByte()
                plane.copyInto(bytes, destinationOffset = 2, startIndex = start, endIndex = endExclusive)
                // The counter restarts per plane; with the default 10, every eleventh write of a
                // plane requests a response, and with 0 every write does.
                val requestResponse = writesSinceResponse >= interleavedWriteCount
                packets += BleWritePacket(bytes = bytes, requireResponse = requestResponse, delayAfterMs = 2)
                writesSinceResponse = if (requestResponse) 0 else writesSinceResponse + 1
            }
        }

        packets += BleWritePacket(byteArrayOf(0x05), requireResponse = true)
        return packets
    }
}
