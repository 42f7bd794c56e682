/*
 * Holds a finished image transfer for one tag and builds the fixed-length command frames that go
 * with its packets.
 */
package com.android.inkako.nfc

data class MeikaiMifareTransferPlan(
    val expectedTagIdentifier: String,
    val configuration: MeikaiMifareConfiguration,
    val encodedImageByteCount: Int,
    val packets: List<MeikaiMifareImagePacket>
) {
    val packetCount: Int get() = packets.size

    /**
     * The packet count is written big-endian into two bytes, and the frame is zero-padded to 32
     * bytes; e.g. 300 packets give 0x01, 0x2C.
     */
    val prepareCommand: ByteArray
        get() = byteArrayOf(
            0, 0x4A, 0x09,
            0x01, 2,
            ((packetCount ushr 8) and 0xFF).toByte(),
            (packetCount and 0xFF).toByte()
        ).copyOf(CONTROL_FRAME_LENGTH)

    /**
     * The result is 22 zero bytes followed by the 4-byte token, 26 bytes in all; the refresh
     * command differs only in having 24 zero bytes.
     */
    fun projectionCommand(token: ByteArray): ByteArray {
        validateToken(token)
        return byteArrayOf().copyOf(22) + token
    }

    fun refreshStatusCommand(token: ByteArray): ByteArray {
        validateToken(token)
        return byteArrayOf().copyOf(24) + token
    }

    private fun validateToken(token: ByteArray) {
        if (token.size != DEVICE_TOKEN_LENGTH) {
            throw MeikaiMifareTransferPlanException("NFC\u4f1a\u8bdd\u4ee4\u724c\u957f\u5ea6\u5f02\u5e38")
        }
    }

    private companion object {
        const val CONTROL_FRAME_LENGTH = 32
        const val DEVICE_TOKEN_LENGTH = 4
    }
}
