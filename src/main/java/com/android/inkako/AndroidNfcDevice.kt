/*
 * Models one discovered NFC device with a screen as an immutable record and derives display text,
 * a per-discovery key and protocol-specific configuration from it. The two converter functions
 * build a record from a parsed Meikai Mifare or Jiaxian configuration. Each writes a
 * protocol_family marker, plus every configuration field under a prefix, into extendedNfc. The
 * usesMeikaiMifare and usesJiaxian checks read that marker, and the configuration getters strip
 * the prefix to parse the fields again, so the marker and prefix written here must match those
 * read back.
 */
package com.android.inkako

import com.android.inkako.nfc.JiaxianNfcConfiguration
import com.android.inkako.nfc.JiaxianNfcProtocol
import com.android.inkako.nfc.MeikaiMifareConfiguration

/**
 * As a data class, equality and hashCode cover every property, including discoveredAtMillis, so
 * two records of the same tag made at different times compare unequal.
 */
internal data class AndroidNfcDevice(
    val id: String,
    val serialNumber: String?,
    val name: String,
    val model: String,
    val screenWidth: Int,
    val screenHeight: Int,
    val manufacturerCode: String,
    val manufacturerName: String,
    val colorSupportCode: String,
    val scanMode: Int,
    val imageCount: Int?,
    val versionCode: Int?,
    val checkPin: Boolean?,
    val pin: String?,
    val hasPower: Boolean?,
    val supportCompress: Boolean?,
    val compressAlgo: Int?,
    val transMode: Int?,
    val writeImageCount: Int?,
    val nfcCombineType: String?,
    val imageAlgo: Int?,
    val isZhiHuiXin: Boolean?,
    val rawDeviceConfigData: String,
    val styleBlockData: String?,
    val preflightCheckResponse: String?,
    val preflightCheckStatus: String?,
    val styleBlockStatus: String?,
    val styleBlockError: String?,
    val tlvFields: Map<String, String>,
    val extendedNfc: Map<String, String>,
    val firmwareVersion: String? = null,
    val panelStyle: RemoteDeviceStyle? = null,
    val discoveredAtMillis: Long = System.currentTimeMillis(),
) {
    /**
     * A blank name falls back to the model, and a blank model falls back to the fixed device
     * label, so the result is never blank.
     */
    val displayName: String
        get() = name.ifBlank { model.ifBlank { "Inkako NFC 设备" } }

    /**
     * Rediscovering the same tag yields a new key, e.g. "A1B2:12345"; two discoveries in the same
     * millisecond share a key.
     */
    val scanKey: String
        get() = "$id:$discoveredAtMillis"

    /**
     * A blank or missing src falls back to thumb; with no panelStyle the result is an empty
     * string.
     */
    val styleImageUrl: String
        get() = panelStyle?.src.orEmpty().ifBlank { panelStyle?.thumb.orEmpty() }

    /**
     * The map holds one value for protocol_family, so at most one of usesMeikaiMifare and
     * usesJiaxian is true.
     */
    val usesMeikaiMifare: Boolean
        get() = extendedNfc["protocol_family"] == "inkscreen.mifare.v1"

    val usesJiaxian: Boolean
        get() = extendedNfc["protocol_family"] == "jiaxian.iso7816.diy.v1"

    /**
     * Recomputed on every read: each access filters extendedNfc and calls fromFields again.
     */
    val meikaiMifareConfiguration: MeikaiMifareConfiguration?
        get() {
            if (!usesMeikaiMifare) return null
            // Vendor fields are stored with a prefix; strip it before parsing.
            val configurationFields = extendedNfc
                .filterKeys { it.startsWith("inkscreen_vendor.") }
                .mapKeys { it.key.removePrefix("inkscreen_vendor.") }
            // A matching family with no prefixed fields yields null without parsing.
            if (configurationFields.isEmpty()) return null
            val configuration = MeikaiMifareConfiguration.fromFields(configurationFields)
            // Only usable with a UUID and a positive screen size.
            return configuration.takeIf {
                it.uuid.isNotBlank() && it.screenWidth > 0 && it.screenHeight > 0
            }
        }

    val jiaxianConfiguration: JiaxianNfcConfiguration?
        get() {
            if (!usesJiaxian) return null
            val configurationFields = extendedNfc
                .filterKeys { it.startsWith("jiaxian_vendor.") }
                .mapKeys { it.key.removePrefix("jiaxian_vendor.") }
            // Unlike meikaiMifareConfiguration, the parsed result is returned without checks on
            // its values.
            if (configurationFields.isEmpty()) return null
            return JiaxianNfcConfiguration.fromFields(configurationFields)
        }

    /**
     * True for a Jiaxian device unless a configuration exists and reports requiresUserSelection as
     * false, so a missing configuration also counts as needing a selection.
     */
    val requiresJiaxianSelection: Boolean
        get() = usesJiaxian && jiaxianConfiguration?.requiresUserSelection != false

    val description: String
        get() {
            // Only 0 counts as vertical scan; every other value is shown as horizontal.
            val scan = if (scanMode == 0) "垂直扫描" else "水平扫描"
            val power = when (hasPower) {
                true -> "有源"
                false -> "无源"
                null -> "供电未知"
            }
            // For a 296×128 device with code "30", scanMode 0 and hasPower true, this gives
            // "296×128 · 3 色 · 垂直扫描 · 有源".
            return "$screenWidth×$screenHeight · ${nfcColorCount(colorSupportCode)} 色 · $scan · $power"
        }
}

/**
 * The colour count sits in the high nibble of the colour support code: "20" is 2 colours, "30" is
 * 3 and "40" is 4. A blank or unreadable code counts as black and white.
 */
internal fun nfcColorCount(colorSupportCode: String): Int {
    // Whitespace and a lowercase 0x prefix are dropped before hex parsing, so "0x30" becomes 48;
    // an unparsable code returns 2 at once.
    val code = colorSupportCode.trim().removePrefix("0x").toIntOrNull(16) ?: return 2
    // Shifting right by 4 and masking keeps the high nibble: 48 gives 3, and "130" (304) gives 19,
    // masked to 3. Counts below 2, as from "10" or "05", are raised to 2.
    return ((code shr 4) and 0x0F).coerceAtLeast(2)
}

/** Inverse of nfcColorCount: 3 colours become "30". */
private fun colorSupportCodeOf(colorCount: Int): String = "%X0".format(colorCount.coerceIn(2, 15))

/**
 * Every configuration field is stored in extendedNfc under the "inkscreen_vendor." prefix, which
 * meikaiMifareConfiguration reads back.
 */
internal fun MeikaiMifareConfiguration.toAndroidNfcDevice(rawConfigurationResponse: ByteArray): AndroidNfcDevice =
    AndroidNfcDevice(
        id = uuid,
        serialNumber = uuid.ifBlank { null },
        name = "Inkako NFC 设备",
        model = "Inkako NFC 设备",
        screenWidth = screenWidth,
        screenHeight = screenHeight,
        manufacturerCode = manufacturerNumber.toString(),
        manufacturerName = "",
        colorSupportCode = colorSupportCodeOf(colorCount),
        scanMode = scanType,
        imageCount = null,
        versionCode = protocolVersion,
        checkPin = null,
        pin = null,
        hasPower = null,
        supportCompress = supportCompress,
        compressAlgo = null,
        transMode = null,
        writeImageCount = null,
        nfcCombineType = combineType.toString(),
        imageAlgo = algorithmsType,
        isZhiHuiXin = null,
        rawDeviceConfigData = rawConfigurationResponse.toHexString().uppercase(),
        styleBlockData = null,
        preflightCheckResponse = null,
        preflightCheckStatus = null,
        styleBlockStatus = null,
        styleBlockError = null,
        tlvFields = emptyMap(),
        extendedNfc = mapOf("protocol_family" to MeikaiMifareConfiguration.PROTOCOL_FAMILY) +
            fields.mapKeys { "${MeikaiMifareConfiguration.EXTENDED_FIELDS_KEY}.${it.key}" },
        firmwareVersion = firmwareVersion,
    )

/**
 * Every configuration field is stored in extendedNfc under the "jiaxian_vendor." prefix, which
 * jiaxianConfiguration reads back. The screen size is the chosen panel's, and 0 by 0 until one is
 * chosen.
 */
internal fun JiaxianNfcConfiguration.toAndroidNfcDevice(): AndroidNfcDevice =
    AndroidNfcDevice(
        id = tagIdentifier.uppercase(),
        serialNumber = tagIdentifier.uppercase().ifBlank { null },
        name = "Inkako NFC 设备",
        model = "Inkako NFC 设备",
        screenWidth = panel?.width ?: 0,
        screenHeight = panel?.height ?: 0,
        manufacturerCode = "",
        manufacturerName = "",
        colorSupportCode = colorSupportCodeOf(colorMode?.wireValue ?: 2),
        scanMode = 0,
        imageCount = null,
        versionCode = null,
        checkPin = null,
        pin = null,
        hasPower = null,
        supportCompress = null,
        compressAlgo = null,
        transMode = null,
        writeImageCount = null,
        nfcCombineType = null,
        imageAlgo = null,
        isZhiHuiXin = null,
        rawDeviceConfigData = recognitionStatus,
        styleBlockData = null,
        preflightCheckResponse = null,
        preflightCheckStatus = null,
        styleBlockStatus = null,
        styleBlockError = null,
        tlvFields = emptyMap(),
        extendedNfc = mapOf("protocol_family" to JiaxianNfcProtocol.FAMILY) +
            fields.mapKeys { "${JiaxianNfcProtocol.CONFIGURATION_PREFIX}${it.key}" },
    )
