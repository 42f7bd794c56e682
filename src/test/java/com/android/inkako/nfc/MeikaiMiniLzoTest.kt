/*
 * Checks that MeikaiMiniLzo.compress produces valid LZO1X streams by decompressing them with the
 * lzo-java library, and that empty input yields null.
 */
package com.android.inkako.nfc

import org.anarres.lzo.LzoAlgorithm
import org.anarres.lzo.LzoLibrary
import org.anarres.lzo.LzoTransformer
import org.anarres.lzo.lzo_uintp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.random.Random

class MeikaiMiniLzoTest {
    /**
     * The exact original size must be given: decompression must return LZO_E_OK and fill all of
     * those bytes.
     */
    private fun decompress(stream: ByteArray, size: Int): ByteArray {
        val out = ByteArray(size)
        val outLength = lzo_uintp(size)
        val code = LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, null)
            .decompress(stream, 0, stream.size, out, 0, outLength)
        assertEquals(LzoTransformer.LZO_E_OK, code)
        assertEquals(size, outLength.value)
        return out
    }

    @Test
    fun compressedStreamsDecompressAsLzo1x() {
        val random = Random(7)
        // A panel image: long runs, repeated rows and noise, longer than one 0xc000 segment.
        val image = ByteArray(0xc000 + 5000) { i -> if ((i / 400) % 3 == 0) random.nextInt().toByte() else (i % 7).toByte() }
        // The 20- and 21-byte inputs cover short data, the latter made of one repeated byte.
        for (input in listOf(image, ByteArray(20) { it.toByte() }, ByteArray(21) { 3 })) {
            val stream = MeikaiMiniLzo.compress(input)!!
            // Every stream must end with 0x11, 0, 0, the end-of-stream marker of LZO1X.
            assertArrayEquals(byteArrayOf(0x11, 0, 0), stream.copyOfRange(stream.size - 3, stream.size))
            assertArrayEquals(input, decompress(stream, input.size))
        }
    }

    @Test
    fun emptyInputHasNoStream() {
        assertNull(MeikaiMiniLzo.compress(ByteArray(0)))
    }
}
