/*
 * Packs colour codes for an e-ink display, one byte per pixel in row-major order, into bit planes.
 * Black/white output is one plane that sets a bit for each non-black pixel. Three-colour output
 * builds a white plane and a not-red plane. These are then either concatenated or, for driver
 * codes whose low nibble is 8 or 9, expanded into four-bit pixels by convertUc8159.
 */
package com.android.inkako.bluetooth

object EinkPixelCodec {
    const val BLACK = 0
    const val WHITE = 1
    const val RED = 2

    fun encodeBlackWhite(
        pixelCodes: ByteArray,
        width: Int,
        height: Int,
    ): ByteArray {
        requirePixelCodes(pixelCodes, width, height)
        // Rows are padded to whole bytes, so width 10 gives 2 bytes per row and the unused
        // trailing bits stay zero.
        val rowBytes = (width + 7) / 8
        val output = ByteArray(rowBytes * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val code = pixelCodes[y * width + x].toInt() and 0xff
                // Any code other than BLACK, including RED or an unknown value, sets the bit.
                if (code != BLACK) {
                    val index = y * rowBytes + x / 8
                    // Bit 7 holds the leftmost pixel of each byte; x = 9 sets 0x40 in the row's
                    // second byte.
                    output[index] = (output[index].toInt() or (0x80 shr x % 8)).toByte()
                }
            }
        }
        return output
    }

    fun encodeThreeColor(
        pixelCodes: ByteArray,
        width: Int,
        height: Int,
        driverCode: Int,
    ): ByteArray {
        requirePixelCodes(pixelCodes, width, height)
        val rowBytes = (width + 7) / 8
        val planeBytes = rowBytes * height
        val blackWhite = ByteArray(planeBytes)
        val redWhite = ByteArray(planeBytes)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val code = pixelCodes[y * width + x].toInt() and 0xff
                val index = y * rowBytes + x / 8
                val bit = 0x80 shr x % 8
                // Only WHITE sets the first plane, so red pixels stay 0 there just like black
                // ones.
                if (code == WHITE) {
                    blackWhite[index] = (blackWhite[index].toInt() or bit).toByte()
                }
                // The second plane is cleared only for RED; black and white pixels both set it.
                if (code != RED) {
                    redWhite[index] = (redWhite[index].toInt() or bit).toByte()
                }
            }
        }

        // Only the low nibble of driverCode chooses the layout, so 0x18 and 0x08 both go through
        // convertUc8159.
        return when (driverCode and 0x0f) {
            0x08, 0x09 -> convertUc8159(blackWhite, redWhite)
            else -> blackWhite + redWhite
        }
    }

    fun convertUc8159(
        blackWhite: ByteArray,
        redWhite: ByteArray,
    ): ByteArray {
        require(blackWhite.size == redWhite.size)
        val output = ByteArray(blackWhite.size * 4)
        var outputIndex = 0
        // Each plane byte yields eight 4-bit pixel codes, two per output byte (high nibble first).
        repeat(blackWhite.size) { planeIndex ->
            var black = blackWhite[planeIndex].toInt() and 0xff
            var red = redWhite[planeIndex].toInt() and 0xff
            repeat(4) {
                // Each pixel is read from bit 7 of both planes, then both are shifted left so the
                // next pixel reaches bit 7; the 0xff mask drops the bit that moves out.
                val upperCode = uc8159PixelCode(black, red)
                black = black shl 1 and 0xff
                red = red shl 1 and 0xff
                val lowerCode = uc8159PixelCode(black, red)
                black = black shl 1 and 0xff
                red = red shl 1 and 0xff
                output[outputIndex++] = ((upperCode shl 4) or lowerCode).toByte()
            }
        }
        return output
    }

    private fun requirePixelCodes(
        pixelCodes: ByteArray,
        width: Int,
        height: Int,
    ) {
        require(width > 0 && height > 0)
        require(pixelCodes.size == width * height)
    }

    private fun uc8159PixelCode(
        blackBits: Int,
        redBits: Int,
    ): Int = when {
        // Red wins over black. A pixel clear in both planes, as red pixels are, gives 0x4. A clear
        // black bit alone gives 0x0, and both bits set gives 0x3.
        redBits and 0x80 == 0 -> 0x4
        blackBits and 0x80 == 0 -> 0x0
        else -> 0x3
    }
}
