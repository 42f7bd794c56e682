/*
 * Packs 3-bit pixel codes into bytes, most significant bits first, so that eight codes fill three
 * bytes. Only each input byte's lowest three bits are kept. A final partial group is padded with
 * zero bits up to a whole byte.
 */
package com.android.inkako

object StandardEinkOctalPixelCodec {
    fun pack(pixelCodes: ByteArray): ByteArray {
        if (pixelCodes.isEmpty()) {
            return ByteArray(0)
        }
        val packed = ArrayList<Byte>((pixelCodes.size * 3 + 7) / 8)
        var bits = 0
        var bitCount = 0

        // Eight 3-bit codes fill one 24-bit group, first code in the highest bits.
        pixelCodes.forEach { item: Byte ->
            val code = item.toInt() and 0x07
            // Each code sits just below the ones already held, at shifts 21, 18 and so on down to
            // 0.
            val shift = 21 - bitCount
            bits = bits or (code shl shift)
            bitCount += 3

            while (bitCount >= 24) {
                packed.add(((bits ushr 16) and 0xff).toByte())
                packed.add(((bits ushr 8) and 0xff).toByte())
                packed.add((bits and 0xff).toByte())
                bits = 0
                bitCount = 0
            }
        }

        if (bitCount > 0) {
            // For example, three leftover codes hold 9 bits, so the top two bytes of the group are
            // written.
            val bytesToWrite = (bitCount + 7) / 8
            for (index in 0 until bytesToWrite) {
                packed.add(((bits ushr (16 - index * 8)) and 0xff).toByte())
            }
        }

        return packed.toByteArray()
    }
}
