/*
 * Turns encoded images keyed by slot number, plus slots to wipe, into one ordered list of BLE
 * writes, each with its own delay. Clear commands come first, then each slot upload is wrapped in
 * opening and closing commands, with image bytes chunked by imageDataPackets using
 * MoteeDirectCastPacketCodec's chunk size.
 */
package com.android.inkako.bluetooth

object MoteeApplicationPacketCodec {
    fun buildApplicationSlotSequence(
        encodedSlots: Map<Int, ByteArray>,
        slotsToClear: Collection<Int>
    ): List<BleWritePacket> {
        // Slot numbers must fit one unsigned byte, since each is written with toByte().
        require(encodedSlots.keys.all { it in 0..0xff })
        require(slotsToClear.all { it in 0..0xff })
        require(encodedSlots.values.all { it.isNotEmpty() })

        val sortedSlots = encodedSlots.toSortedMap()
        val packets = mutableListOf<BleWritePacket>()
        // Duplicates are dropped and slots are sorted ascending, so clearing [2, 2, 1] yields two
        // packets, slot 1 then slot 2.
        slotsToClear.distinct().sorted().forEach { slot ->
            packets += BleWritePacket(byteArrayOf(0xba.toByte(), slot.toByte()), delayAfterMs = 500)
        }
        if (sortedSlots.isEmpty()) return packets

        packets += BleWritePacket(byteArrayOf(0xb8.toByte()), delayAfterMs = 80)
        sortedSlots.forEach { (slot, data) ->
            packets += BleWritePacket(byteArrayOf(0xb0.toByte(), slot.toByte()), delayAfterMs = 80)
            packets += imageDataPackets(data)
            packets += BleWritePacket(byteArrayOf(0xb1.toByte()), delayAfterMs = 700)
        }
        packets += BleWritePacket(byteArrayOf(0xb9.toByte()), delayAfterMs = 80)
        // Because the map is sorted, lastKey() is the highest uploaded slot; for slots {0, 2} this
        // packet carries 2.
        packets += BleWritePacket(
            byteArrayOf(0xb2.toByte(), sortedSlots.lastKey().toByte()),
            delayAfterMs = 300
        )
        return packets
    }

    private fun imageDataPackets(encodedData: ByteArray): List<BleWritePacket> {
        val packets = mutableListOf<BleWritePacket>()
        // An empty write comes before the chunks; 20 bytes become an empty write, a 16-byte write
        // and a 4-byte write.
        packets += BleWritePacket(byteArrayOf(), delayAfterMs = 80)
        var offset = 0
        while (offset < encodedData.size) {
            val endExclusive = minOf(offset + MoteeDirectCastPacketCodec.IMAGE_DATA_CHUNK_SIZE, encodedData.size)
            packets += BleWritePacket(encodedData.copyOfRange(offset, endExclusive), delayAfterMs = 30)
            offset = endExclusive
        }
        return packets
    }
}
