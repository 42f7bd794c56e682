/*
 * Packs per-pixel colour codes for the six-colour panel into nibble pairs, throwing
 * IllegalArgumentException at the first code above 0x0F.
 */
package com.android.inkako.bluetooth

object StandardEinkSixColorPixelCodec {
    // Packs two 4-bit pixel codes per byte, first pixel in the high nibble; an odd last pixel is padded with 0.
    fun pack(pixelCodes: ByteArray): ByteArray {
        // Rounds up, so 5 pixels need 3 bytes.
        val packed = ByteArray((pixelCodes.size + 1) / 2)
        var pixelIndex = 0
        var byteIndex = 0
        while (pixelIndex < pixelCodes.size) {
            // Masking with 0xFF reads the byte as unsigned, so a negative byte fails the range
            // check.
            val high = pixelCodes[pixelIndex].toInt() and 0xFF
            require(high in 0x00..0x0F) {
                "Invalid six-colour device code 0x${high.toString(16).uppercase()} at pixel $pixelIndex"
            }
            val low = if (pixelIndex + 1 < pixelCodes.size) {
                val code = pixelCodes[pixelIndex + 1].toInt() and 0xFF
                require(code in 0x00..0x0F) {
                    "Invalid six-colour device code 0x${code.toString(16).uppercase()} at pixel ${pixelIndex + 1}"
                }
                code
            } else {
                0
            }
            // Example: codes 0x03 and 0x05 pack to 0x35, and a lone final 0x02 becomes 0x20.
            packed[byteIndex] = ((high shl 4) or low).toByte()
            pixelIndex += 2
            byteIndex += 1
        }
        return packed
    }
}
