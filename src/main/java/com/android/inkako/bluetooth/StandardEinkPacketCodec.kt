/*
 * Turns encoded image bytes into the ordered list of BLE writes sent to an e-ink display. It
 * supports two formats: a legacy format with fixed-size chunks, and a V2 format with a 24-bit
 * sequence and an explicit data length. buildImageSequence assembles the packets for one image,
 * and buildApplicationSlotSequence chains several such sequences in slot order behind an optional
 * leading packet. Each write gets an optional one-byte additive checksum, a response flag set at
 * periodic barriers and on the last packet, and a post-send delay from StandardEinkPacketPacing.
 * parseV2PacketKey and hasValidChecksum read V2 packets back, with or without their trailing
 * checksum.
 */
package com.android.inkako.bluetooth

object StandardEinkPacketCodec {
    /**
     * Legacy chunk size; buildImageSequence clamps any legacy size to 1..255 because each legacy
     * data packet stores it in a single byte.
     */
    const val DEFAULT_CHUNK_SIZE = 107
    const val V2_DEFAULT_CHUNK_SIZE = 230
    /**
     * Upper bound that effectiveV2ChunkSize applies to any configured V2 chunk size.
     */
    const val V2_MAX_CHUNK_SIZE = 236
    /**
     * Largest value the 3-byte sequence field can hold (16,777,215); V2 packet counts above it are
     * rejected.
     */
    const val V2_MAX_PACKET_SEQUENCE = 0x00ffffff
    const val DEFAULT_RESPONSE_BARRIER_PACKET_COUNT = 10

    fun buildImageSequence(
        encodedData: ByteArray,
        imageIndex: Int = 0,
        screenType: Int,
        colorCount: Int,
        chunkSize: Int? = null,
        includeFlashClear: Boolean = false,
        includeAutoUpdateDisable: Boolean = false,
        includeRefresh: Boolean = true,
        includeChecksum: Boolean = true,
        useV2: Boolean = false,
        dataPacketDelayMs: Long = StandardEinkPacketPacing.DEFAULT_DELAY_MS,
        responseBarrierPacketCount: Int = DEFAULT_RESPONSE_BARRIER_PACKET_COUNT,
    ): List<BleWritePacket> {
        // Each byte-sized argument is checked here because later steps write it with toByte(),
        // which would keep only the low eight bits of an out-of-range value.
        require(encodedData.isNotEmpty()) { "encodedData must not be empty" }
        require(imageIndex in 0..0xff) { "imageIndex must fit in one byte" }
        require(screenType in 0..0xff) { "screenType must fit in one byte" }
        require(colorCount in 0..0xff) { "colorCount must fit in one byte" }
        require(dataPacketDelayMs >= 0L) { "dataPacketDelayMs must not be negative" }
        require(responseBarrierPacketCount > 0) { "responseBarrierPacketCount must be positive" }

        // A null legacy size means 107, and V2 sizes go through effectiveV2ChunkSize, so both
        // paths give a positive size; a legacy request of 300 becomes 255.
        val effectiveChunkSize = if (useV2) {
            effectiveV2ChunkSize(chunkSize)
        } else {
            (chunkSize ?: DEFAULT_CHUNK_SIZE).coerceIn(1, 0xff)
        }

        // Packet order: the two optional leading packets, the start marker, then either the V2
        // header and data or the legacy data, then two closing packets and the optional refresh
        // packet.
        val packets = mutableListOf<ByteArray>()
        if (includeFlashClear) packets += byteArrayOf()
        if (includeAutoUpdateDisable) packets += byteArrayOf()
        packets += buildStartMarker(encodedData.size, imageIndex, screenType, colorCount)
        if (useV2) {
            packets += buildV2HeaderPacket(encodedData.size, imageIndex, effectiveChunkSize)
            packets += buildV2DataPackets(encodedData, imageIndex, effectiveChunkSize)
        } else {
            packets += buildDataPackets(encodedData, imageIndex, effectiveChunkSize)
        }
        packets += byteArrayOf()
        // Closing 9-byte packet; its third byte is 0x06, not 0x08, so postSendDelayMs gives it the
        // ordinary data delay rather than IMAGE_START_DELAY_MS.
        packets += byteArrayOf(
            0x6a,
            0x01,
            0x06,
            0,
            colorCount.toByte(),
            imageIndex.toByte(),
            screenType.toByte(),
            0,
            0,
        )
        if (includeRefresh) packets += byteArrayOf()

        // Barriers count packets from 1 within this list only; with a count of 10, indices 9, 19,
        // 29 and the last index require a response.
        return packets.mapIndexed { index, rawPacket ->
            val isFinal = index == packets.lastIndex
            val isPeriodicBarrier = (index + 1) % responseBarrierPacketCount == 0
            // The delay is judged on the raw packet, so the appended checksum byte never
            // influences the chosen wait.
            BleWritePacket(
                bytes = if (includeChecksum) appendChecksum(rawPacket) else rawPacket,
                requireResponse = isFinal || isPeriodicBarrier,
                delayAfterMs = StandardEinkPacketPacing.postSendDelayMs(
                    packet = rawPacket,
                    defaultDelayMs = dataPacketDelayMs,
                ),
            )
        }
    }

    /**
     * Slots go out in ascending order, each as a full buildImageSequence with device index slot +
     * 1. The first adds the auto-update-disable packet and the last adds the refresh packet, so a
     * single slot gets both.
     */
    fun buildApplicationSlotSequence(
        encodedSlots: Map<Int, ByteArray>,
        screenType: Int,
        colorCount: Int,
        chunkSize: Int? = null,
        rebuildCompleteState: Boolean,
        useV2: Boolean = false,
        dataPacketDelayMs: Long = StandardEinkPacketPacing.DEFAULT_DELAY_MS,
        responseBarrierPacketCount: Int = DEFAULT_RESPONSE_BARRIER_PACKET_COUNT,
    ): List<BleWritePacket> {
        // Slots are limited to 0..254 so that slot + 1 still fits the one-byte image index; a bad
        // key throws IllegalArgumentException with the default message.
        encodedSlots.keys.forEach { index ->
            require(index in 0 until 255)
        }
        require(dataPacketDelayMs >= 0L) { "dataPacketDelayMs must not be negative" }
        require(responseBarrierPacketCount > 0) { "responseBarrierPacketCount must be positive" }
        // With no slots nothing is sent unless a complete rebuild is requested, in which case only
        // the clear packet is returned.
        if (encodedSlots.isEmpty()) {
            if (!rebuildCompleteState) return emptyList()
            val clearPacket = byteArrayOf()
            // The clear packet always carries a checksum and uses postSendDelayMs's own default
            // delay, not dataPacketDelayMs.
            return listOf(
                BleWritePacket(
                    bytes = appendChecksum(clearPacket),
                    requireResponse = true,
                    delayAfterMs = StandardEinkPacketPacing.postSendDelayMs(clearPacket),
                ),
            )
        }
        // Sorting makes the order independent of the map's iteration order: keys {3, 0, 5} go out
        // as device indices 1, 4, 6.
        val orderedSlots = encodedSlots.toSortedMap()
            .entries
            .toList()
        return buildList {
            if (rebuildCompleteState) {
                val clearPacket = byteArrayOf()
                add(
                    BleWritePacket(
                        bytes = appendChecksum(clearPacket),
                        requireResponse = true,
                        delayAfterMs = StandardEinkPacketPacing.postSendDelayMs(clearPacket),
                    ),
                )
            }
            // Each buildImageSequence call restarts its barrier count and final flag, so every
            // image ends on a packet that requires a response.
            orderedSlots.forEachIndexed { position, (slot, encodedData) ->
                addAll(
                    buildImageSequence(
                        encodedData = encodedData,
                        // Device image indices are one above the storage slot.
                        imageIndex = slot + 1,
                        screenType = screenType,
                        colorCount = colorCount,
                        chunkSize = chunkSize,
                        includeFlashClear = false,
                        includeAutoUpdateDisable = position == 0,
                        includeRefresh = position == orderedSlots.lastIndex,
                        useV2 = useV2,
                        dataPacketDelayMs = dataPacketDelayMs,
                        responseBarrierPacketCount = responseBarrierPacketCount,
                    ),
                )
            }
        }
    }

    /**
     * The checksum is the sum of the unsigned bytes modulo 256, appended as one extra byte; [0xff,
     * 0x02] gets 0x01, and an empty packet gets 0x00.
     */
    fun appendChecksum(packet: ByteArray): ByteArray {
        val checksum = packet.fold(0) { total, value -> (total + (value.toInt() and 0xff)) and 0xff }.toByte()
        return packet + checksum
    }

    /**
     * Null or non-positive values fall back to 230, then the result is capped at 236: 0 gives 230,
     * 100 stays 100, 300 gives 236.
     */
    fun effectiveV2ChunkSize(configuredChunkSize: Int?): Int =
        (configuredChunkSize?.takeIf { it > 0 } ?: V2_DEFAULT_CHUNK_SIZE).coerceAtMost(V2_MAX_CHUNK_SIZE)

    fun buildV2HeaderPacket(
        encodedDataSize: Int,
        imageIndex: Int,
        chunkSize: Int = V2_DEFAULT_CHUNK_SIZE,
    ): ByteArray {
        require(encodedDataSize >= 0) { "encodedDataSize must not be negative" }
        require(imageIndex in 0..0xff) { "imageIndex must fit in one byte" }
        val effectiveChunkSize = effectiveV2ChunkSize(chunkSize)
        // Ceiling division is done in Long so that size + chunk - 1 cannot overflow Int; 500 bytes
        // at 230 per packet gives 3.
        val packetCount = if (encodedDataSize == 0) 0 else ((encodedDataSize + effectiveChunkSize.toLong() - 1L) / effectiveChunkSize).toInt()
        // Only small chunks can trip this, for example a chunk of 1 with more than 16,777,215
        // bytes.
        require(packetCount <= V2_MAX_PACKET_SEQUENCE) { "V2 packet count must fit in 24 bits" }
        return byteArrayOf()
    }

    fun buildV2DataPackets(
        encodedData: ByteArray,
        imageIndex: Int,
        chunkSize: Int = V2_DEFAULT_CHUNK_SIZE,
    ): List<ByteArray> {
        require(imageIndex in 0..0xff) { "imageIndex must fit in one byte" }
        val effectiveChunkSize = effectiveV2ChunkSize(chunkSize)
        val packetCount = if (encodedData.isEmpty()) {
            0
        } else {
            ((encodedData.size.toLong() + effectiveChunkSize - 1L) / effectiveChunkSize).toInt()
        }
        require(packetCount <= V2_MAX_PACKET_SEQUENCE) { "V2 packet count must fit in 24 bits" }
        // At least one packet is produced, so empty data yields a single 7-byte packet with
        // sequence 1 and length 0; buildImageSequence never gets here with empty data because it
        // rejects it.
        return List(maxOf(packetCount, 1)) { packetIndex ->
            val packetSequence = packetIndex + 1
            // Example: 500 bytes at chunk 230 give data lengths 230, 230 and 40, so the packets
            // are 237, 237 and 47 bytes long.
            val start = packetIndex * effectiveChunkSize
            val end = minOf(start + effectiveChunkSize, encodedData.size)
            val dataLength = (end - start).coerceAtLeast(0)
            // 7-byte header: marker, image index, 24-bit sequence, 16-bit data length.
            ByteArray(7 + dataLength).apply {
                this[0] = 0xfa.toByte()
                this[1] = imageIndex.toByte()
                // Sequence and length are written big-endian; sequence 258 becomes 00 01 02.
                this[2] = ((packetSequence ushr 16) and 0xff).toByte()
                this[3] = ((packetSequence ushr 8) and 0xff).toByte()
                this[4] = (packetSequence and 0xff).toByte()
                this[5] = ((dataLength ushr 8) and 0xff).toByte()
                this[6] = (dataLength and 0xff).toByte()
                if (dataLength > 0) {
                    encodedData.copyInto(this, 7, start, end)
                }
            }
        }
    }

    /**
     * Returns a key only when the packet has at least 5 bytes and starts with 0xfa. Its total size
     * must also equal the expected size, or be one byte more when that byte is a valid checksum.
     */
    fun parseV2PacketKey(packet: ByteArray): StandardEinkV2PacketKey? {
        if (packet.size < 5 ||
            (packet[0].toInt() and 0xff) != 0xfa
        ) return null
        val key = StandardEinkV2PacketKey(
            imageIndex = packet[1].toInt() and 0xff,
            packetSequence = ((packet[2].toInt() and 0xff) shl 16) or
                ((packet[3].toInt() and 0xff) shl 8) or
                (packet[4].toInt() and 0xff),
        )
        // Sequence 0 is the fixed-size header; data packets carry their length in bytes 5-6.
        val expectedSize = if (key.packetSequence == 0) {
            14
        } else {
            // A data packet shorter than its 7-byte header has no length field and is rejected.
            if (packet.size < 7) return null
            7 +
                ((packet[5].toInt() and 0xff) shl 8) +
                (packet[6].toInt() and 0xff)
        }
        // && binds tighter than ||, so the checksum is tested only in the one-byte-longer case. A
        // 40-byte data packet is accepted at 47 bytes, or at 48 if its last byte equals the sum of
        // the first 47 modulo 256.
        return key.takeIf { packet.size == expectedSize || packet.size == expectedSize + 1 && hasValidChecksum(packet) }
    }

    fun hasValidChecksum(packet: ByteArray): Boolean {
        // A one-byte packet passes only if that byte is 0, since the sum over no bytes is 0.
        if (packet.isEmpty()) return false
        val expected = packet.dropLast(1).fold(0) { total, value -> (total + (value.toInt() and 0xff)) and 0xff }
        return (packet.last().toInt() and 0xff) == expected
    }

    private fun buildStartMarker(size: Int, imageIndex: Int, screenType: Int, colorCount: Int): ByteArray =
        byteArrayOf()

    /**
     * Legacy packets are always chunkSize + 5 bytes, and byte 4 holds the chunk size rather than
     * the real data length. The final packet is zero-filled past the data; 250 bytes at 107 give
     * three 112-byte packets, the last carrying 36 data bytes and 71 zeros.
     */
    private fun buildDataPackets(data: ByteArray, imageIndex: Int, chunkSize: Int): List<ByteArray> =
        List((data.size + chunkSize - 1) / chunkSize) { packetIndex ->
            val packetSequence = packetIndex + 1
            val start = packetIndex * chunkSize
            val end = minOf(start + chunkSize, data.size)
            ByteArray(chunkSize + 5).apply {
                // Only the low 16 bits of the sequence are written, big-endian.
                this[0] = 0xaa.toByte(); this[1] = imageIndex.toByte(); this[2] = ((packetSequence ushr 8) and 0xff).toByte()
                this[3] = (packetSequence and 0xff).toByte(); this[4] = chunkSize.toByte()
                data.copyInto(this, 5, start, end)
            }
        }
}
