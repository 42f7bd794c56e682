/*
 * Builds the NFC command for one image chunk: a fixed header, a big-endian 16-bit index, the
 * payload and a one-byte checksum. Compressed packets add the low byte of terminalLength before
 * the index; uncompressed packets end with an extra zero byte.
 */
package com.android.inkako.nfc

data class MeikaiMifareImagePacket(
    val index: Int,
    val terminalLength: Int,
    val payload: ByteArray,
    val isCompressed: Boolean
) {
    val command: ByteArray
        get() {
            val high = ((index ushr 8) and 0xFF).toByte()
            val low = (index and 0xFF).toByte()
            // The checksum is the payload's unsigned byte sum modulo 256; for example, 0xFF plus
            // 0x02 gives 0x01.
            val checksum = payload.fold(0) { sum, value -> (sum + value.unsigned()) and 0xFF }.toByte()
            return if (isCompressed) {
                byteArrayOf(
                    0x00,
                    'J'.code.toByte(),
                    0x09,
                    0x02,
                    (terminalLength and 0xFF).toByte(),
                    high,
                    low
                ) + payload + checksum
            } else {
                byteArrayOf(0x00, 'J'.code.toByte(), 0x09, 0x02, high, low) + payload + byteArrayOf(checksum, 0x00)
            }
        }

    private fun Byte.unsigned(): Int = toInt() and 0xFF
}
