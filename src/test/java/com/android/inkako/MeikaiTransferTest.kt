package com.android.inkako

import com.android.inkako.nfc.MeikaiMifareConfiguration
import com.android.inkako.nfc.MeikaiMifareImageEncoder
import com.android.inkako.nfc.MeikaiMifareProtocol
import com.android.inkako.nfc.MeikaiMifareProtocolException
import com.android.inkako.nfc.MeikaiMifareTransferPlanBuilder
import com.android.inkako.nfc.MeikaiMifareTransferPlanException
import com.android.inkako.nfc.MeikaiNfcTagTransport
import com.android.inkako.nfc.MeikaiNfcTagTransportFactory
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInIsoDepShadow::class, StandInNfcAShadow::class, StandInMifareUltralightShadow::class])
class MeikaiTransferTest {
    /**
     * Baseline of a 200 x 200 screen with scan type 1 and an empty colour dictionary; only
     * compression and firmware vary through the parameters, and other fields change through
     * copy().
     */
    private fun configuration(compress: Boolean, firmware: String = "V1") = MeikaiMifareConfiguration(
        screenType = 0,
        combineType = 0,
        scanType = 1,
        colorDictionaryJson = "{}",
        flipHorizontal = false,
        flipVertical = false,
        screenWidth = 200,
        screenHeight = 200,
        supportCompress = compress,
        batchNumber = 0,
        manufacturerNumber = 0,
        uuid = "04112233",
        firmwareVersion = firmware,
        ratio = 0,
        comboType = 0,
        packetPerType = 0,
        protocolVersion = 0,
    )

    @Test
    fun scannedDevicePlansItsImagePackets() {
        val device = configuration(compress = false).toAndroidNfcDevice(ByteArray(30))
        // Every pixel has code 1, which the row-scan test shows becomes a set bit, so every
        // encoded byte is FF.
        val payload = ProjectionPayload.fromPreparedPixels(ByteArray(200 * 200) { 1 }, device)
        val plan = payload.meikaiMifarePlan!!
        // 1 bit a pixel: 5000 bytes in packets of 200.
        assertEquals(5000, plan.encodedImageByteCount)
        assertEquals(25, plan.packetCount)
        assertEquals("04112233", plan.expectedTagIdentifier)
        // The first packet is a 6-byte header, its 200 image bytes and a 2-byte trailer, 208 bytes
        // in all.
        val first = plan.packets[0].command
        assertEquals(6 + 200 + 2, first.size)
        assertArrayEquals(byteArrayOf(0x00, 0x4A, 0x09, 0x02, 0x00, 0x01), first.copyOf(6))
        // 200 x FF sums to 0x38 modulo 256.
        assertArrayEquals(byteArrayOf(0x38, 0x00), first.copyOfRange(206, 208))
        // The prepare command ends its 7-byte header with the packet count 25 and is followed by
        // as many zero bytes.
        assertArrayEquals(byteArrayOf(0x00, 0x4A, 0x09, 0x01, 0x02, 0x00, 25) + ByteArray(25), plan.prepareCommand)
    }

    @Test
    fun rowScanReadsLeftToRightUnlessFlipped() {
        // Pixel 0 has code 0 and the other fifteen code 1. Bits fill each byte from its high end,
        // so the clear bit leads to give 0x7F, and a horizontal flip moves it to the last bit to
        // give 0xFE.
        val row = ByteArray(16) { if (it == 0) 0 else 1 }
        // Scan type 0 on a 16 x 1 screen packs its one row into exactly two bytes.
        val plain = configuration(compress = false).copy(scanType = 0, screenWidth = 16, screenHeight = 1)
        assertArrayEquals(byteArrayOf(0x7F, 0xFF.toByte()), MeikaiMifareImageEncoder.encode(row, plain))
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xFE.toByte()), MeikaiMifareImageEncoder.encode(row, plain.copy(flipHorizontal = true)))
    }

    @Test
    fun compressedSectorsEndInPaddedFramesWithTheirLength() {
        val encoded = ByteArray(5000) { 0xFF.toByte() }
        // Sectors of 16 rows of 200 bytes: 3200 + 1800, each compressing into one frame.
        val packets = MeikaiMifareTransferPlanBuilder.build(encoded, configuration(compress = true)).packets
        assertEquals(2, packets.size)
        val frame = packets[0]
        assertTrue(frame.isCompressed)
        // The compressed length stays below the 200-byte frame, which is padded with FF after it;
        // byte 4 of the command carries that length.
        assertTrue(frame.terminalLength in 1 until 200)
        assertEquals(200, frame.payload.size)
        assertEquals(0xFF.toByte(), frame.payload[frame.terminalLength])
        assertEquals(frame.terminalLength.toByte(), frame.command[4])
        // "-30-" firmware takes at most 2000 bytes a sector: 10 rows.
        assertEquals(3, MeikaiMifareTransferPlanBuilder.build(encoded, configuration(compress = true, firmware = "M-30-1")).packetCount)
        // An empty image is refused with the plan exception rather than planned as zero packets.
        assertTrue(runCatching { MeikaiMifareTransferPlanBuilder.build(ByteArray(0), configuration(false)) }.exceptionOrNull() is MeikaiMifareTransferPlanException)
    }

    @Test
    fun cardTransportUsesUltralightAndRefusesFramesItCannotSend() {
        val card = MeikaiStandInCard(id = byteArrayOf(0x04, 0x11, 0x22, 0x33), width = 200, height = 200, colorDepth = 1)
        // connect picks MIFARE Ultralight for this card, and use closes the transport when the
        // block ends.
        MeikaiNfcTagTransportFactory().connect(card.tag()).use { transport ->
            assertEquals(MeikaiNfcTagTransport.Technology.MIFARE_ULTRALIGHT, transport.technology)
            assertArrayEquals(byteArrayOf(0x04, 0x11, 0x22, 0x33), transport.tagIdentifier)
            // The random-number command gets a 4-byte answer from the card.
            assertEquals(4, transport.transceive(MeikaiMifareProtocol.getRandomNumberCommand()).size)
            // The blanked change-channel command is empty, and the card is never asked.
            assertTrue(runCatching { transport.transceive(MeikaiMifareProtocol.getChangeChannelCommand()) }.exceptionOrNull() is IOException)
            // An oversized 254-byte frame is refused with an IOException as well.
            assertTrue(runCatching { transport.transceive(ByteArray(254)) }.exceptionOrNull() is IOException)
        }
        // Only the random-number command, recorded as B0, reached the card, so both refused frames
        // failed before anything was sent.
        assertEquals(listOf("B0"), card.received)
    }

    @Test
    fun configurationReplyGivesSizeAndPacking() {
        val reply = ByteArray(30).also {
            it[20] = 0x11 // yellow flag, colour depth 1
            it[21] = 0x01; it[22] = 0x28.toByte() // width 296
            it[23] = 0x00; it[24] = 0x00 // height 0 falls back to 416
        }
        val parsed = MeikaiMifareProtocol.parseConfiguration(reply, byteArrayOf(1, 2))
        assertEquals(296, parsed.screenWidth)
        assertEquals(416, parsed.screenHeight)
        // The yellow flag in byte 20 gives combine type 1 and three colours.
        assertEquals(1, parsed.combineType)
        assertEquals(3, parsed.colorCount)
        // Each bad reply fails: one byte too short, byte 5 nonzero, or the value 5 in the flags
        // byte.
        for (bad in listOf(reply.copyOf(29), reply.copyOf().also { it[5] = 1 }, reply.copyOf().also { it[20] = 5 })) {
            assertTrue(runCatching { MeikaiMifareProtocol.parseConfiguration(bad, byteArrayOf(1)) }.exceptionOrNull() is MeikaiMifareProtocolException)
        }
    }
}
