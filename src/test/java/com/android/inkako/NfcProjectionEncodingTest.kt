/*
 * Runs one solid red 64 x 64 bitmap through prepareProjectionPreview for each device family. It
 * checks the preview size and the payload each family yields. It then builds payloads directly
 * through ProjectionPayload.fromBitmap and fromPreparedPixels. Native graphics mode gives real
 * bitmap pixels, so colours reach the palette match as drawn.
 */
package com.android.inkako

import android.graphics.Bitmap
import android.graphics.Color
import com.android.inkako.nfc.JiaxianColorMode
import com.android.inkako.nfc.JiaxianNfcConfiguration
import com.android.inkako.nfc.JiaxianNfcProtocol
import com.android.inkako.nfc.JiaxianPanel
import com.android.inkako.nfc.MeikaiMifareConfiguration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// The preview path (prepareProjectionPreview: NdbImageEncoder's NFC palette, then the payload of
// the device's family) and the direct Guangyao path.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NfcProjectionEncodingTest {
    private val hex = JiaxianNfcProtocol::hexToBytes
    /**
     * A0 gives colour 20, height 0x0080 = 128 and width 0x0128 = 296; the trailing 00 lies past
     * the A0 field.
     */
    private val guangyao = NfcDeviceProtocol.parseDeviceConfig(hex("C104DEADBEEFA0078F00200080012800"))
    /**
     * Smaller than the screens here, so the preview is scaled to the device, as the 296 x 128
     * check shows.
     */
    private val red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(220, 30, 20)) }

    /**
     * Nearest is the default algorithm, and the request always targets the given NFC device.
     */
    private fun render(device: AndroidNfcDevice, algorithm: ProjectionImageAlgorithm = ProjectionImageAlgorithm.Nearest) =
        prepareProjectionPreview(ProjectionPreviewRequest(1, red, "red", ProjectionPreviewTarget.Nfc(device), null), algorithm)

    @Test
    fun guangyaoPreviewIsBlackAndWhiteDirectApdus() {
        val result = render(guangyao)
        assertEquals(296, result.previewBitmap.width)
        assertEquals(128, result.previewBitmap.height)
        val payload = result.nfcPayload!!
        assertNull(payload.jiaxianPlan)
        // 296 x 128 bits = 4736 bytes: 18 full packets and one of 236.
        assertEquals(19, payload.apduCommands.size)
        // Byte 4 of each APDU holds its data length, and its data starts at byte 5.
        assertEquals(236, payload.apduCommands.last()[4].toInt() and 0xFF)
        // Red is nearer to black than to white on this palette: every bit set.
        assertEquals(0xFF.toByte(), payload.apduCommands[0][5])
    }

    @Test
    fun jiaxianPreviewUsesTheModesPaletteAndPlan() {
        // Choosing panel 153 and black-white-red makes a device that has a plan.
        val device = JiaxianNfcConfiguration("04C0FFEE").selected(JiaxianPanel.find(153)!!, JiaxianColorMode.BLACK_WHITE_RED)!!.toAndroidNfcDevice()
        val plan = render(device).nfcPayload!!.jiaxianPlan!!
        // Red pixels: every red-plane bit set.
        val redPlaneFirst = plan.commands.first { it.bytes[2] == 1.toByte() && it.bytes[1] == 0xD2.toByte() }
        assertEquals(0xFF.toByte(), redPlaneFirst.bytes[5])
        // This panel and mode wait 16 s for the refresh after sending.
        assertEquals(16_000L, plan.refreshWaitMillis)
    }

    @Test
    fun meikaiPreviewTakesCodesFromTheColourDictionary() {
        // Combine type 2 with a three-entry dictionary whose codes are written both in decimal and
        // as 0x hex.
        val configuration = MeikaiMifareConfiguration(
            screenType = 1, combineType = 2, scanType = 1, colorDictionaryJson = "{\"000\":\"0\",\"001\":\"1\",\"010\":\"0x03\"}",
            flipHorizontal = false, flipVertical = false, screenWidth = 200, screenHeight = 100, supportCompress = false,
            batchNumber = 0, manufacturerNumber = 0, uuid = "04112233", firmwareVersion = "V1", ratio = 0, comboType = 0,
            packetPerType = 0, protocolVersion = 0,
        )
        val payload = render(configuration.toAndroidNfcDevice(ByteArray(30))).nfcPayload!!
        // 2 bits a pixel, red mapped to code 3: every byte FF.
        assertEquals(5000, payload.bytes.size)
        assertTrue(payload.bytes.all { it == 0xFF.toByte() })
        assertNotNull(payload.meikaiMifarePlan)
    }

    @Test
    fun jiaxianDeviceWithoutModelHasNoPreview() {
        val unchosen = JiaxianNfcConfiguration("04C0FFEE").toAndroidNfcDevice()
        // Without a chosen panel and mode there is nothing to render for, so the preview is
        // refused with IllegalArgumentException.
        assertTrue(runCatching { render(unchosen) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun directPathDithersToTheDefaultScreen() {
        val payload = ProjectionPayload.fromBitmap(null)
        // A blank 250 x 128 screen: 16 packets of 250 white (clear) bytes.
        assertEquals(4000, payload.byteCount)
        assertEquals(16, payload.apduCommands.size)
        // Byte 3, 0x0F, is the 0-based index of the last of 16 packets, and 0xFA is its 250 data
        // bytes.
        assertArrayEquals(hex("F0D2000FFA"), payload.apduCommands.last().copyOf(5))
        assertTrue(payload.bytes.all { it == 0.toByte() })
    }

    @Test
    fun preparedCodesSetABitForEachBlackPixel() {
        // Code 0 is black here: pixels 0 and 9 set bit 7 of byte 0 and bit 6 of byte 1, giving 80
        // 40 in one 2-byte packet.
        val payload = ProjectionPayload.fromPreparedPixels(byteArrayOf(0, 1, 1, 1, 1, 1, 1, 1, 1, 0), guangyao)
        assertArrayEquals(hex("F0D20000028040"), payload.apduCommands.single())
    }
}
