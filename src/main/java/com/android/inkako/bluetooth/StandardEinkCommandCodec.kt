/*
 * Builds the byte frames sent to the e-ink device: fixed queries as constants, and settings built
 * from arguments, each frame beginning with the 'j' character byte.
 */
package com.android.inkako.bluetooth

internal object StandardEinkCommandCodec {
    val screenInfoQuery = byteArrayOf('j'.code.toByte(), 0x15, 2, 0, 0)
    val firmwareVersionQuery = byteArrayOf('j'.code.toByte(), 0x11, 3, 0, 0, 0)
    val serialNumberQuery = byteArrayOf('j'.code.toByte(), 0x1A, 1, 1)
    val batteryQuery = byteArrayOf('j'.code.toByte(), 0x18, 4, 0, 0, 0, 0)
    val autoUpdateQuery = byteArrayOf('j'.code.toByte(), 0x17, 2, 0xFF.toByte(), 0xFF.toByte())
    val disconnectBeepQuery = byteArrayOf('j'.code.toByte(), 0x1B, 2, 2, 0)
    val activateRenamedDevice = byteArrayOf('j'.code.toByte(), 0x19, 1, 1)
    val flashClear = byteArrayOf('j'.code.toByte(), 0x16, 1, 1)

    fun disconnectBeep(enabled: Boolean): ByteArray =
        byteArrayOf('j'.code.toByte(), 0x1B, 2, 1, enabled.asByte())

    fun slideshowInterval(seconds: Int): ByteArray {
        // Accepts 0 to 65534 and writes the value high byte first, so 300 gives 0x01, 0x2C.
        require(seconds in 0..<65_535)
        return byteArrayOf(
            'j'.code.toByte(),
            0x17,
            2,
            (seconds ushr 8).toByte(),
            seconds.toByte()
        )
    }

    fun deviceName(name: String): ByteArray {
        // ASCII-only keeps UTF-8 at one byte per character, so the length byte equals the name
        // length and stays at 22 or below.
        require(name.isNotEmpty() && name.length <= 22 && name.all { it.code < 0x80 }) {
            "Device name must contain 1-22 ASCII characters"
        }
        val nameBytes = name.encodeToByteArray()
        return byteArrayOf('j'.code.toByte(), 0x13, nameBytes.size.toByte()) + nameBytes
    }

    private fun Boolean.asByte() = if (this) 1.toByte() else 0.toByte()
}
