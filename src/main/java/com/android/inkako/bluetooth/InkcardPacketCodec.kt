/*
 * Builds and checks the inkcard image transfer protocol. Pixel codes are repacked column by column
 * into nibbles. The result is split into frames of a four-byte header plus 144 content bytes, and
 * some frames are flagged to wait for a response. Helpers check that a characteristic can carry
 * these frames, recognise the last image frame, and parse acknowledgement replies.
 */
package com.android.inkako.bluetooth

internal object InkcardPacketCodec {
    const val CONTENT_SIZE = 144
    const val FRAME_SIZE = CONTENT_SIZE + 4
    const val ENCODED_IMAGE_SIZE = 209_088
    /**
     * 209088 / 144 gives exactly 1452 packets, so there is never a partial frame.
     */
    const val PACKET_COUNT = ENCODED_IMAGE_SIZE / CONTENT_SIZE
    const val RESPONSE_BARRIER_PACKET_COUNT = 6

    val DEVICE_INFO_QUERY = byteArrayOf(-84, 0, 0, -54)

    fun packColumnMajorPixelCodes(
        rowMajorPixelCodes: ByteArray,
        width: Int,
        height: Int,
    ): ByteArray {
        require(width > 0 && height > 0)
        require(rowMajorPixelCodes.size == width * height)
        // Two pixels fit in each byte, rounded up for an odd count; 3 pixels need 2 bytes.
        val output = ByteArray((rowMajorPixelCodes.size + 1) / 2)
        var writeIndex = 0
        var pendingHighNibble: Int? = null

        // Columns form the outer loop, so each column is written top to bottom before the next one
        // starts.
        for (x in 0 until width) {
            for (y in 0 until height) {
                // Only the low four bits of each code are kept.
                val nibble = rowMajorPixelCodes[y * width + x].toInt() and 0x0F
                val highNibble = pendingHighNibble
                if (highNibble == null) {
                    pendingHighNibble = nibble
                } else {
                    // The earlier pixel takes the high nibble, so codes 1 then 2 give 0x12.
                    output[writeIndex++] = ((highNibble shl 4) or nibble).toByte()
                    pendingHighNibble = null
                }
            }
        }

        // With an odd pixel count, the last pixel sits alone in the high nibble and the low nibble
        // stays zero.
        pendingHighNibble?.let { lastPixel ->
            output[writeIndex] = (lastPixel shl 4).toByte()
        }
        return output
    }

    fun buildImageSequence(encodedColumnMajorPixelCodes: ByteArray): List<BleWritePacket> {
        require(encodedColumnMajorPixelCodes.size == ENCODED_IMAGE_SIZE) {
            "inkcard encoded image must be exactly $ENCODED_IMAGE_SIZE bytes"
        }
        // Header is two fixed bytes, then the packet index in big-endian order, so packet 300 gets
        // 0x01, 0x2C. Indices 5, 11 and so on are flagged, and the last index, 1451, also meets
        // the sixth-packet rule.
        return List(PACKET_COUNT) { packetIndex ->
            val sourceOffset = packetIndex * CONTENT_SIZE
            val frame = ByteArray(FRAME_SIZE)
            frame[0] = -84
            frame[1] = 2
            frame[2] = ((packetIndex ushr 8) and 0xFF).toByte()
            frame[3] = (packetIndex and 0xFF).toByte()
            encodedColumnMajorPixelCodes.copyInto(
                destination = frame,
                destinationOffset = 4,
                startIndex = sourceOffset,
                endIndex = sourceOffset + CONTENT_SIZE,
            )
            // Every sixth packet and the final one wait for a response.
            BleWritePacket(
                frame,
                packetIndex == PACKET_COUNT - 1 ||
                    (packetIndex + 1) % RESPONSE_BARRIER_PACKET_COUNT == 0,
                6L,
            )
        }
    }

    fun finalImagePacket(packet: ByteArray): Boolean {
        // 0xAC is the same byte as the -84 written into frame[0], and 0x02 matches frame[1].
        if (packet.size != FRAME_SIZE || packet[0] != 0xAC.toByte() || packet[1] != 0x02.toByte()) {
            return false
        }
        // Rebuilds the big-endian index from bytes 2 and 3.
        val packetIndex = ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF)
        return packetIndex == PACKET_COUNT - 1
    }

    fun transferChannelIssue(
        canWriteWithResponse: Boolean,
        canWriteWithoutResponse: Boolean,
        maxGattPayload: Int,
    ): InkcardTransferChannelIssue? = when {
        // The checks run in order, so only the first problem is reported; a payload exactly equal
        // to FRAME_SIZE, 148, passes.
        !canWriteWithResponse -> InkcardTransferChannelIssue.MISSING_WRITE_WITH_RESPONSE
        !canWriteWithoutResponse -> InkcardTransferChannelIssue.MISSING_WRITE_WITHOUT_RESPONSE
        maxGattPayload < FRAME_SIZE -> InkcardTransferChannelIssue.FRAME_EXCEEDS_GATT_PAYLOAD
        else -> null
    }

    fun parseAcknowledgement(bytes: ByteArray): InkcardAcknowledgement? {
        // A reply must be at least four bytes long and end with the EOF byte.
        if (bytes.size < 4 || bytes.last() != EOF) return null
        val header = bytes[0].toInt() and 0xFF
        // Only header 0x90 or 0x91 followed by 0x02 is accepted; the third byte is the status,
        // where 0 means success.
        if ((header != 0x90 && header != 0x91) || bytes[1] != 0x02.toByte()) return null
        val status = bytes[2].toInt() and 0xFF
        return InkcardAcknowledgement(header = header, status = status, success = status == 0)
    }

    private const val EOF: Byte = 0x19
}
