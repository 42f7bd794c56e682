/*
 * Checks the packet codec at the level of bytes. The checks cover packing 4-bit pixel codes by
 * column, framing a full encoded image into packets that carry response barriers, parsing
 * acknowledgements, and choosing which transfer channel problem to report.
 */
package com.android.inkako.bluetooth

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InkcardPacketCodecTest {
    @Test
    fun pixelCodesArePackedColumnByColumnTwoToAByte() {
        // 3 x 1 row: columns are single pixels; an odd count leaves a high nibble.
        val packed = InkcardPacketCodec.packColumnMajorPixelCodes(byteArrayOf(0x1, 0x12, 0x3), 3, 1)
        // Only the low nibble of each code is kept: 0x1 and 0x12 give 0x12, and 0x3 alone is
        // padded to 0x30.
        assertArrayEquals(byteArrayOf(0x12, 0x30), packed)
        // 2 x 2: column 0 is (a, c), column 1 is (b, d).
        val square = InkcardPacketCodec.packColumnMajorPixelCodes(byteArrayOf(0xA, 0xB, 0xC, 0xD), 2, 2)
        // The input is row-major (a b / c d), so the first byte takes a and c and the second takes
        // b and d.
        assertArrayEquals(byteArrayOf(0xAC.toByte(), 0xBD.toByte()), square)
    }

    @Test
    fun imageIsFramedWithIndexAndResponseBarriers() {
        // Each byte holds the number of its CONTENT_SIZE chunk, so the tail of the last packet
        // shows which chunk it came from.
        val image = ByteArray(InkcardPacketCodec.ENCODED_IMAGE_SIZE) { (it / InkcardPacketCodec.CONTENT_SIZE).toByte() }
        val packets = InkcardPacketCodec.buildImageSequence(image)
        assertEquals(1452, packets.size)
        val last = packets.last()
        assertArrayEquals(byteArrayOf(0xAC.toByte(), 2, 0x05, 0xAB.toByte()), last.bytes.copyOf(4))
        assertEquals(image.last(), last.bytes.last())
        assertTrue(InkcardPacketCodec.finalImagePacket(last.bytes))
        assertFalse(InkcardPacketCodec.finalImagePacket(packets[0].bytes))
        // The first two packets that need a response are at indexes 5 and 11.
        assertEquals(listOf(5, 11), packets.indices.filter { packets[it].requireResponse }.take(2))
        assertTrue(last.requireResponse)
    }

    @Test
    fun acknowledgementsNeedHeaderKindAndTerminator() {
        // Only 0x90 counts as success; the terminator must be 0x19, and an unknown header byte
        // gives null.
        val ok = InkcardPacketCodec.parseAcknowledgement(byteArrayOf(0x90.toByte(), 2, 0, 0x19))!!
        assertTrue(ok.success)
        assertFalse(InkcardPacketCodec.parseAcknowledgement(byteArrayOf(0x91.toByte(), 2, 3, 0x19))!!.success)
        assertNull(InkcardPacketCodec.parseAcknowledgement(byteArrayOf(0x90.toByte(), 2, 0, 0x18)))
        assertNull(InkcardPacketCodec.parseAcknowledgement(byteArrayOf(0x92.toByte(), 2, 0, 0x19)))
    }

    @Test
    fun transferChannelReportsTheFirstIssue() {
        // With both capabilities missing and a small payload, the missing write-with-response is
        // the issue reported.
        assertEquals(InkcardTransferChannelIssue.MISSING_WRITE_WITH_RESPONSE, InkcardPacketCodec.transferChannelIssue(false, false, 10))
        assertEquals(InkcardTransferChannelIssue.FRAME_EXCEEDS_GATT_PAYLOAD, InkcardPacketCodec.transferChannelIssue(true, true, 147))
        // A payload of 148 is the smallest in this test that raises no issue; 147 is one short.
        assertNull(InkcardPacketCodec.transferChannelIssue(true, true, 148))
    }
}
