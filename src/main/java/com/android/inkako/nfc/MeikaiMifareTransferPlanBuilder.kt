/*
 * Checks an encoded image and device configuration, then splits the image into numbered packets
 * for an NFC transfer. With compression, the image is cut into sections, each section into sectors
 * of whole screen lines, and each compressed sector into frames. Without compression, the raw
 * bytes are sliced into packet-length chunks. The plan carries the upper-cased device identifier
 * and the original image size.
 */
package com.android.inkako.nfc

import java.util.Locale

object MeikaiMifareTransferPlanBuilder {
    /**
     * The prepare command stores the packet count in two bytes, so it cannot exceed 65535.
     */
    private const val MAX_PACKET_COUNT = 65535

    fun build(
        encodedImageData: ByteArray,
        configuration: MeikaiMifareConfiguration
    ): MeikaiMifareTransferPlan {
        if (encodedImageData.isEmpty()) throw MeikaiMifareTransferPlanException("NFC\u6295\u5c4f\u6570\u636e\u4e3a\u7a7a")
        if (
            configuration.screenWidth <= 0 ||
            configuration.screenHeight <= 0 ||
            configuration.packetLength <= 0
        ) {
            throw MeikaiMifareTransferPlanException("NFC\u8bbe\u5907\u914d\u7f6e\u65e0\u6548")
        }
        val packets = if (configuration.supportCompress) {
            compressedPackets(encodedImageData, configuration)
        } else {
            uncompressedPackets(encodedImageData, configuration.packetLength)
        }
        if (packets.isEmpty()) throw MeikaiMifareTransferPlanException("NFC\u6295\u5c4f\u6570\u636e\u4e3a\u7a7a")
        if (packets.size > MAX_PACKET_COUNT) throw MeikaiMifareTransferPlanException("")
        return MeikaiMifareTransferPlan(
            configuration.uuid.uppercase(Locale.ROOT),
            configuration,
            encodedImageData.size,
            packets
        )
    }

    private fun compressedPackets(
        imageData: ByteArray,
        configuration: MeikaiMifareConfiguration
    ): List<MeikaiMifareImagePacket> {
        val subFrameLength = configuration.packetLength
        // A firmware version containing "-30-" lowers the sector limit to 2000 bytes.
        val maxSectorLength =
            if (configuration.firmwareVersion.contains("-30-")) 2000 else 4000
        // Largest line count (up to 16) whose sector still fits the firmware limit
        val compressLineCount = (16 downTo 1).firstOrNull {
            configuration.screenWidth.toLong() * it <= maxSectorLength
        } ?: 1
        // With a width of 296 and a 4000-byte limit, 13 lines fit in 3848 bytes but 14 would need
        // 4144, so sectors are 3848 bytes. A width wider than the limit falls back to one line per
        // sector.
        val sectorLength = maxOf(1, configuration.screenWidth * compressLineCount)
        val packets = mutableListOf<MeikaiMifareImagePacket>()
        // Each section is compressed on its own, so no sector spans two sections, and the last
        // sector of a section may be shorter.
        imageSections(imageData, configuration).forEach section@{ section ->
            if (section.isEmpty()) return@section
            var offset = 0
            while (offset < section.size) {
                val end = minOf(offset + sectorLength, section.size)
                val sector = section.copyOfRange(offset, end)
                val compressed = MeikaiMiniLzo.compress(sector)
                if (compressed == null || compressed.isEmpty()) {
                    throw MeikaiMifareTransferPlanException("")
                }
                var frameOffset = 0
                while (frameOffset < compressed.size) {
                    val frameEnd = minOf(frameOffset + subFrameLength, compressed.size)
                    var frame = compressed.copyOfRange(frameOffset, frameEnd)
                    val isLastFrame = frameEnd == compressed.size
                    // Only a sector's final frame records its unpadded length, kept to the low
                    // eight bits; earlier frames carry 0.
                    val realLength = if (isLastFrame) {
                        frame.size and 0xFF
                    } else {
                        0
                    }
                    // The last frame of a sector is padded with 0xFF to the full frame length
                    if (isLastFrame && frame.size < subFrameLength) {
                        val padded = ByteArray(subFrameLength) { 0xFF.toByte() }
                        frame.copyInto(padded)
                        frame = padded
                    }
                    // Sequence numbers start at 1 and continue across all sections and sectors,
                    // because they come from the running list size.
                    packets.add(
                        MeikaiMifareImagePacket(
                            packets.size + 1,
                            realLength,
                            frame,
                            true
                        )
                    )
                    frameOffset = frameEnd
                }
                offset = end
            }
        }
        return packets
    }

    /**
     * Packets are numbered from 1, have a real length of 0 and are not padded; e.g. 1000 bytes at
     * 250 per packet give four packets, and 1001 bytes add a fifth packet of one byte.
     */
    private fun uncompressedPackets(
        imageData: ByteArray,
        packetLength: Int
    ): List<MeikaiMifareImagePacket> {
        val packets = mutableListOf<MeikaiMifareImagePacket>()
        var offset = 0
        while (offset < imageData.size) {
            val end = minOf(offset + packetLength, imageData.size)
            packets.add(
                MeikaiMifareImagePacket(
                    packets.size + 1,
                    0,
                    imageData.copyOfRange(offset, end),
                    false
                )
            )
            offset = end
        }
        return packets
    }

    private fun imageSections(
        imageData: ByteArray,
        configuration: MeikaiMifareConfiguration
    ): List<ByteArray> {
        if (imageData.size < 2) return listOf(imageData)
        // This rule is checked before the packetPerType rule. An odd size gives the extra byte to
        // the second half, e.g. 5 bytes split into 2 and 3.
        if (configuration.combineType == 1) {
            val mid = imageData.size / 2
            return listOf(
                imageData.copyOfRange(0, mid),
                imageData.copyOfRange(mid, imageData.size)
            )
        }
        if (
            configuration.packetPerType == 2 &&
            configuration.comboType == 0
        ) {
            // A 12,000-byte block of zeros goes between the halves and is compressed like any
            // other section.
            val mid = imageData.size / 2
            return listOf(
                imageData.copyOfRange(0, mid),
                ByteArray(12_000),
                imageData.copyOfRange(mid, imageData.size)
            )
        }
        return listOf(imageData)
    }
}
