package com.android.inkako

import android.nfc.tech.IsoDep
import com.android.inkako.nfc.JiaxianNfcConfiguration
import com.android.inkako.nfc.JiaxianNfcProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The scan of MainActivity.readNfcDeviceProtocol, step by step, against stand-in cards.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInIsoDepShadow::class, StandInNfcAShadow::class, StandInMifareUltralightShadow::class])
class NfcDeviceScanTest {
    private fun hex(value: String): ByteArray = JiaxianNfcProtocol.hexToBytes(value)

    // C1 display id, A0 vendor 8F / colour 30 / height 128 / width 296, B3 powered.
    private val guangyaoConfiguration = hex("C104DEADBEEF" + "A0078F003000800128" + "B30101")

    @Test
    fun guangyaoCardScansIntoDevice() {
        val card = GuangyaoStandInCard(
            id = hex("04A1B2C3"),
            configuration = guangyaoConfiguration,
            preflight = hex("5345303339384E30320000000000" + "9000"),
        )
        val isoDep = IsoDep.get(card.tag())
        isoDep.connect()
        val configuration = transceiveApdu(isoDep, "00D1000000")
        // A 9000 answer with data means a TLV-configured card, so no probe is sent.
        assertFalse(JiaxianNfcProtocol.shouldProbe(configuration.statusHex, configuration.data.size))
        val device = NfcDeviceProtocol.parseDeviceConfig(configuration.data)
        val preflight = transceiveApdu(isoDep, "F0D8000005000000000E")
        val checked = NfcDeviceProtocol.applyPreflight(device.copy(checkPin = true, pin = ""), preflight.dataHex)

        // Exactly the query and the preflight reached the card, in that order.
        assertEquals(listOf("00D1000000", "F0D8000005000000000E"), card.received)
        assertEquals("deadbeef", checked.id)
        assertEquals(296, checked.screenWidth)
        assertEquals(128, checked.screenHeight)
        // The colour byte 30 counts as three colours, and vendor 8F maps to a manufacturer name.
        assertEquals(3, nfcColorCount(checked.colorSupportCode))
        assertEquals("复旦微电子", checked.manufacturerName)
        assertEquals(true, checked.hasPower)
        // The writable SE0398N02 preflight answer.
        assertEquals(2, checked.imageAlgo)
        assertEquals(true, checked.isZhiHuiXin)
    }

    @Test
    fun jiaxianCardScansIntoDeviceThatNeedsItsModel() {
        val card = JiaxianStandInCard(id = hex("04C0FFEE"))
        val tag = card.tag()
        val isoDep = IsoDep.get(tag)
        isoDep.connect()
        val configuration = transceiveApdu(isoDep, "00D1000000")
        // The query is refused here with 6D00, which calls for the probe.
        assertTrue(JiaxianNfcProtocol.shouldProbe(configuration.statusHex, configuration.data.size))
        val probe = transceiveApdu(isoDep, JiaxianNfcProtocol.probeCommand)
        assertTrue(probe.isSuccess)
        // The device keeps the tag id in upper-case hex, and both raw answers joined by '|' as its
        // recognition status.
        val device = JiaxianNfcConfiguration(
            tagIdentifier = tag.id.toHexString().uppercase(),
            recognitionStatus = "${configuration.raw.toHexString()}|${probe.raw.toHexString()}",
        ).toAndroidNfcDevice()

        assertEquals(listOf("00D1000000", "F0DB020000"), card.received)
        assertTrue(device.usesJiaxian)
        // No panel or colour mode is chosen yet, so the user still has to pick one before binding.
        assertTrue(device.requiresJiaxianSelection)
        assertEquals("04C0FFEE", device.jiaxianConfiguration?.tagIdentifier)
        assertEquals("6D00|9000", device.jiaxianConfiguration?.recognitionStatus)
    }

    @Test
    fun configurationWithoutC1GetsHashIdAndTrailingStatusIsDropped() {
        val withoutId = hex("A0078F003000800128")
        val device = NfcDeviceProtocol.parseDeviceConfig(withoutId + hex("9000"))
        // With no C1 the id is NFC- followed by 16 hex digits. The same id comes back with and
        // without the trailing 9000, so the status word is stripped before hashing, and only A0
        // remains as a field.
        assertTrue(device.id.matches(Regex("NFC-[0-9A-F]{16}")))
        assertEquals(device.id, NfcDeviceProtocol.parseDeviceConfig(withoutId).id)
        assertEquals(setOf("A0"), device.tlvFields.keys)
    }

    @Test
    fun configurationWithoutCompleteA0IsRejected() {
        // A lone B3 field, an A0 holding three bytes, and a single zero byte: none holds a
        // complete A0, so each throws IllegalStateException.
        for (data in listOf(hex("B30101"), hex("A0038F0030"), ByteArray(1))) {
            try {
                NfcDeviceProtocol.parseDeviceConfig(data)
                fail("accepted ${data.toHexString()}")
            } catch (expected: IllegalStateException) {
            }
        }
    }

    @Test
    fun legacyColourPreflightHalvesHeight() {
        val device = NfcDeviceProtocol.parseDeviceConfig(guangyaoConfiguration)
        // This legacy colour answer halves height 128 to 64, sets the custom combine type and
        // image mode 1.
        val checked = NfcDeviceProtocol.applyPreflight(device, "5345303339384E30310100000000")
        assertEquals(64, checked.screenHeight)
        assertEquals("custom", checked.nfcCombineType)
        assertEquals(1, checked.imageAlgo)
        // An unknown answer resets only the mode.
        assertEquals(0, NfcDeviceProtocol.applyPreflight(checked, "0102").imageAlgo)
        assertEquals(true, NfcDeviceProtocol.applyPreflight(checked, "0102").isZhiHuiXin)
    }

    @Test
    fun jiaxianProbeIsOnlyForUnsupportedQueryOrEmptyAnswer() {
        // Status 6a82 probes whatever the data length, and lower case is accepted. Status 9000
        // probes only with no data, and another error such as 6985 does not.
        assertTrue(JiaxianNfcProtocol.shouldProbe("6a82", 3))
        assertTrue(JiaxianNfcProtocol.shouldProbe("9000", 0))
        assertFalse(JiaxianNfcProtocol.shouldProbe("9000", 9))
        assertFalse(JiaxianNfcProtocol.shouldProbe("6985", 0))
    }
}
