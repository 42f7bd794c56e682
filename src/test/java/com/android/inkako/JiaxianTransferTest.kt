package com.android.inkako

import android.graphics.Bitmap
import android.nfc.tech.IsoDep
import com.android.inkako.nfc.JiaxianColorMode
import com.android.inkako.nfc.JiaxianNfcConfiguration
import com.android.inkako.nfc.JiaxianNfcProtocol
import com.android.inkako.nfc.JiaxianPanel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInIsoDepShadow::class, StandInNfcAShadow::class, StandInMifareUltralightShadow::class])
class JiaxianTransferTest {
    /**
     * The !! fails the test if the panel id is unknown or the panel does not list the mode.
     */
    private fun configuration(panelId: Int, mode: JiaxianColorMode): JiaxianNfcConfiguration =
        JiaxianNfcConfiguration("04C0FFEE").selected(JiaxianPanel.find(panelId)!!, mode)!!

    @Test
    fun selectedDeviceSendsItsPlanToTheCard() {
        // The picker's result, stored and read back the way the store and the projection do.
        val device = configuration(153, JiaxianColorMode.BLACK_WHITE_RED).toAndroidNfcDevice()
        assertFalse(device.requiresJiaxianSelection)
        assertEquals(152, device.screenWidth)
        // The bitmap is 300 x 200, yet the plan below is sized for the 152-wide panel.
        val payload = ProjectionPayload.fromBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), device.jiaxianConfiguration!!)
        val plan = payload.jiaxianPlan!!

        val card = JiaxianStandInCard(id = JiaxianNfcProtocol.hexToBytes("04C0FFEE"))
        val isoDep = IsoDep.get(card.tag())
        isoDep.connect()
        // The card must accept every command, in order.
        plan.commands.forEach { assertTrue(transceiveApdu(isoDep, it.bytes).isSuccess) }

        // Black and red planes of 152 x 152 / 8 = 2888 bytes, 12 packets each.
        assertEquals(24, plan.imageCommandCount)
        assertEquals(3 + 24 + 1, card.received.size)
        assertEquals("F0DB020000", card.received.first())
        assertTrue(card.received[2].startsWith("F0DA000003"))
        assertEquals("F0D4058000", card.received.last())
        assertEquals(16_000L, plan.refreshWaitMillis)
    }

    @Test
    fun imagePacketsCarryPlaneIndexPackedBitsAndPadding() {
        // Panel 97 is 88 x 184: 2024 bytes a plane, 9 packets, the last with 24 data bytes.
        val pixels = ByteArray(88 * 184) { 1 }
        pixels[0] = 2
        pixels[1] = 0
        val commands = JiaxianNfcProtocol.buildTransferPlan(pixels, configuration(97, JiaxianColorMode.BLACK_WHITE_RED)).commands
        // Commands 3 to 11 are the black plane's nine packets and 12 to 20 the red plane's, giving
        // 3 + 18 + 1 = 22 in all.
        val black = commands.subList(3, 12).map { it.bytes }
        val red = commands.subList(12, 21).map { it.bytes }
        assertEquals(22, commands.size)
        // Each packet is 255 bytes long: a five-byte header followed by 250 data bytes, since 8 x
        // 250 + 24 = 2024.
        assertTrue((black + red).all { it.size == 255 })
        // Red counts as not black; only red sets the red plane.
        assertArrayEquals(JiaxianNfcProtocol.hexToBytes("F0D20000FABF"), black[0].copyOf(6))
        // Bits run most significant first. Pixel 1, the only 0, clears the second-highest black
        // bit (0xBF), and pixel 0, the only 2, sets the highest red bit (0x80); header byte 2
        // tells the two planes apart.
        assertArrayEquals(JiaxianNfcProtocol.hexToBytes("F0D20100FA80"), red[0].copyOf(6))
        // Byte 3 of the ninth packet holds its index, 8; past its 24 data bytes, the black plane
        // pads with 0xFF and the red plane with 0x00.
        assertEquals(8, black[8][3].toInt())
        assertEquals(0xFF.toByte(), black[8][5 + 24])
        assertEquals(0x00.toByte(), red[8][5 + 24])
    }

    @Test
    fun fourColourPanelPacksTwoBitsAPixel() {
        // 184 x 360 pixels at 2 bits each make 16560 bytes; the pixels cycle 0, 1, 2, 3, so the
        // first data byte packs 00 01 10 11 = 0x1B.
        val pixels = ByteArray(184 * 360) { (it % 4).toByte() }
        val plan = JiaxianNfcProtocol.buildTransferPlan(pixels, configuration(267, JiaxianColorMode.BLACK_WHITE_RED_YELLOW))
        // 16560 bytes in one plane: 67 packets, the last with 60 data bytes, padded with 55.
        assertEquals(67, plan.imageCommandCount)
        assertEquals(0x1B.toByte(), plan.commands[3].bytes[5])
        assertEquals(0x55.toByte(), plan.commands[3 + 66].bytes[5 + 60])
        assertEquals("F0D4858000", plan.commands.last().bytes.toHexString().uppercase())
    }

    @Test
    fun screenSelectionNamesThePanelAndModeItsDriverSetsUp() {
        // Every panel, with every mode it lists.
        for (panel in JiaxianPanel.all) for (mode in panel.supportedColorModes) {
            val commands = JiaxianNfcProtocol.buildTransferPlan(ByteArray(panel.width * panel.height), configuration(panel.id, mode)).commands
            // Command 1 carries the driver and command 2 the screen selection; the mode and panel
            // id form the failure message.
            val driver = commands[1].bytes.toHexString().uppercase()
            // The driver's A0 06 record starts with the panel and mode bytes that the selection ends with.
            assertEquals("${mode.wireValue}-${panel.id}", driver.substringAfter("A006").take(4), commands[2].bytes.toHexString().uppercase().takeLast(4))
        }
    }

    @Test
    fun planNeedsAChosenPanelAndExactPixelCount() {
        val chosen = configuration(97, JiaxianColorMode.BLACK_WHITE)
        // Ten bytes is not the panel's pixel count, and a configuration with no panel chosen is
        // refused as well.
        assertTrue(runCatching { JiaxianNfcProtocol.buildTransferPlan(ByteArray(10), chosen) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { JiaxianNfcProtocol.buildTransferPlan(ByteArray(88 * 184), JiaxianNfcConfiguration("04")) }.exceptionOrNull() is IllegalArgumentException)
        // A mode the panel does not list gives no configuration.
        assertNull(JiaxianNfcConfiguration("04").selected(JiaxianPanel.find(420)!!, JiaxianColorMode.BLACK_WHITE_RED_YELLOW))
    }
}
