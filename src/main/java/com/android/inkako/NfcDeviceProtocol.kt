/*
 * Turns a raw NFC device-config response into an AndroidNfcDevice, then adjusts that device with a
 * preflight reply. parseDeviceConfig strips a trailing 90 00 status word and splits the rest into
 * tag-length-value records. It reads fixed byte positions from the A0, A1, B1, B3, D1 and E0
 * records and keeps every record as hex. applyPreflight has to run on the parsed device
 * afterwards, because parseDeviceConfig always sets imageAlgo to 0 and isZhiHuiXin to false.
 */
package com.android.inkako

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object NfcDeviceProtocol {
    /**
     * Tags that the style-block fallback skips when no preferred tag holds data.
     */
    private val noisyStyleTags = setOf("A0", "A1", "C1")
    /**
     * Checked in this order, and the first tag with a non-empty value supplies the style block.
     */
    private val preferredStyleTags = listOf("C2", "B0", "B1", "D0", "D2", "E0")

    @Throws(NoSuchAlgorithmException::class)
    fun parseDeviceConfig(responseData: ByteArray): AndroidNfcDevice {
        val data = stripTrailingStatus(responseData)
        val records = parseTlvRecords(data)
        if (records.isEmpty()) error("未解析到 NFC TLV 记录")
        // Duplicate tags keep their order here and lookups take the first, while tlvFields keeps
        // the last one.
        val byTag = records.groupBy { it.tag }

        // The C1 value serves as both id and serial number. Without a non-blank C1, the id is NFC-
        // plus a hash of the whole stripped payload, so the same bytes always give the same id.
        val displayIdHex = byTag["C1"]?.firstOrNull()?.hexValue
            ?.takeIf { it.isNotBlank() }
        val displayId = displayIdHex
            ?: "NFC-${sha256Short(data.toHexString())}"

        val a0 = byTag["A0"]?.firstOrNull()?.value
            ?: error("未找到 A0 基本设备信息")
        // Indexes up to 6 are read below, so A0 needs at least 7 bytes. A missing or short A0
        // fails the whole parse.
        if (a0.size < 7) error("A0 基本设备信息长度不足：${a0.size}")

        val vendorCode = a0[0].toUByte().toString(16).uppercase().padStart(2, '0')
        val colorSupportCode = "%02X".format(a0[2].toUByte().toInt())
        // Width is big-endian from bytes 5 and 6, and height is big-endian from bytes 3 and 4. For
        // example, bytes 01 90 give 400.
        val screenWidth = ((a0[5].toUByte().toInt() shl 8) or a0[6].toUByte().toInt())
        val screenHeight = ((a0[3].toUByte().toInt() shl 8) or a0[4].toUByte().toInt())

        val a1 = byTag["A1"]?.firstOrNull()?.value
        // Any first A1 byte other than 1, or no A1 at all, gives scan mode 0. The high nibble of
        // the second byte picks the mode, so 0x2F gives complex and an unknown nibble gives null.
        val scanMode = if (a1?.firstOrNull()?.toUByte()?.toInt() == 1) 1 else 0
        val mode = a1?.let {
            if (it.size < 2) null else when ((it[1].toInt() and 0xF0) shr 4) {
                1 -> "single"
                2 -> "complex"
                else -> null
            }
        }

        val b1 = byTag["B1"]?.firstOrNull()?.value
        // Big-endian over every byte of B1, so 00 0A gives 10 and an empty B1 gives 0. Only the
        // last four bytes survive when B1 is longer.
        val imageCount = b1?.fold(0) { total, byte -> (total shl 8) or byte.toUByte().toInt() }
        val b3 = byTag["B3"]?.firstOrNull()?.value
        val hasPower = b3?.firstOrNull()?.let { it.toUByte().toInt() == 1 }

        val d1 = byTag["D1"]?.firstOrNull()?.value
        // A first D1 byte of 0 marks compression as unsupported. With no D1, or an empty one, both
        // values stay null.
        val compressAlgo = d1?.firstOrNull()?.toUByte()?.toInt()
        val isCompress = compressAlgo?.let { it != 0 }
        val maxFrames = d1?.getOrNull(1)?.toUByte()?.toInt() ?: 20

        val e0 = byTag["E0"]?.firstOrNull()?.value
        val imageTypeValue = when {
            // High nibble of E0's first byte, where 0 gives null without trying the colour count.
            // Only when E0 is absent or empty does a colour code whose nfcColorCount exceeds 3
            // give type 1.
            e0 != null && e0.isNotEmpty() -> ((e0[0].toInt() and 0xF0) shr 4).takeIf { it > 0 }
            nfcColorCount(colorSupportCode) > 3 -> 1
            else -> null
        }
        // A known image type overrides the combine type reported in A1
        val combineType = if (imageTypeValue != null) "general" else mode
        // Top bit of E0's fourth byte, so 0 or 1. It is null when E0 has fewer than 4 bytes.
        val transMode = e0?.takeIf { it.size >= 4 }?.get(3)?.toInt()?.and(0x80)?.shr(7)
        val styleBlockData = resolveStyleBlockData(records)

        return AndroidNfcDevice(
            id = displayId,
            serialNumber = displayIdHex,
            name = "Inkako NFC 设备",
            model = "Inkako NFC 设备",
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            manufacturerCode = vendorCode,
            manufacturerName = manufacturerName(vendorCode),
            colorSupportCode = colorSupportCode,
            scanMode = scanMode,
            imageCount = imageCount,
            versionCode = null,
            checkPin = null,
            pin = null,
            hasPower = hasPower,
            supportCompress = isCompress,
            compressAlgo = compressAlgo,
            transMode = transMode,
            writeImageCount = imageTypeValue,
            nfcCombineType = combineType,
            // The preflight mode is kept in imageAlgo and write permission in isZhiHuiXin; see
            // applyPreflight.
            imageAlgo = 0,
            isZhiHuiXin = false,
            rawDeviceConfigData = data.toHexString(),
            styleBlockData = styleBlockData,
            preflightCheckResponse = null,
            preflightCheckStatus = null,
            styleBlockStatus = null,
            styleBlockError = null,
            tlvFields = records.associate { it.tag to it.hexValue },
            extendedNfc = buildMap {
                // Optional values are added only when present, so an absent field leaves no key
                // rather than a "null" string.
                if (!styleBlockData.isNullOrBlank()) put("style_block_data", styleBlockData)
                put("raw_device_info", data.toHexString())
                put("scan_mode", scanMode.toString())
                imageCount?.let { put("image_count", it.toString()) }
                imageTypeValue?.let { put("write_image_count", it.toString()) }
                transMode?.let { put("trans_mode", it.toString()) }
                compressAlgo?.let { put("compress_algo", it.toString()) }
                isCompress?.let { put("support_compress", it.toString()) }
                hasPower?.let { put("has_power", it.toString()) }
                combineType?.let { put("combine_type", it) }
            }
        )
    }

    fun applyPreflight(device: AndroidNfcDevice, preflightPayloadHex: String): AndroidNfcDevice {
        // The status is cut from the text before normalizing, so it must be the exact end of the
        // raw string. A reply that is empty after this resets imageAlgo to 0.
        val normalized = normalizeHex(preflightPayloadHex.removeSuffix("9000"))
        if (normalized.isBlank()) return device.copy(imageAlgo = 0)

        // Payloads are matched exactly against known replies. Every recognised case except the
        // first goes through applyLegacyColor4Screen, which changes the colour code and halves the
        // height.
        return when (normalized) {
            "5345303339384E30320000000000" -> {
                device.copy(imageAlgo = 2, isZhiHuiXin = true)
            }

            "5345303339384E30310100000000" -> {
                applyLegacyColor4Screen(device, colorSupportCode = "30", colorCount = 3)
                    .copy(imageAlgo = 1, isZhiHuiXin = true)
            }

            "345F636F6C6F722053637265656E" -> {
                // This case leaves imageAlgo (preflight mode) and isZhiHuiXin (write permission) as
                // the incoming device has them.
                applyLegacyColor4Screen(device, colorSupportCode = "40", colorCount = 4)
            }

            "5345303339384E30310200000000" -> {
                applyLegacyColor4Screen(device, colorSupportCode = "40", colorCount = 4)
                    .copy(imageAlgo = 1, isZhiHuiXin = true)
            }

            "5345303339384E30310300000000" -> {
                applyLegacyColor4Screen(device, colorSupportCode = "40", colorCount = 4)
                    .copy(imageAlgo = 3, isZhiHuiXin = true)
            }

            else -> {
                // Resets the mode but keeps isZhiHuiXin as it was.
                device.copy(imageAlgo = 0)
            }
        }
    }

    /**
     * Rewrites the device for a legacy colour layout. It sets the given colour code, and a
     * colorCount of 4 or more gives combine type color4, while anything lower gives custom.
     */
    private fun applyLegacyColor4Screen(
        device: AndroidNfcDevice,
        colorSupportCode: String,
        colorCount: Int
    ): AndroidNfcDevice {
        // Heights of 0 or 1 stay as they are. Larger heights are halved with integer division, so
        // 297 becomes 148.
        val adjustedHeight = if (device.screenHeight > 1) {
            device.screenHeight / 2
        } else {
            device.screenHeight
        }

        return device.copy(
            screenHeight = adjustedHeight,
            colorSupportCode = colorSupportCode,
            nfcCombineType = if (colorCount >= 4) "color4" else "custom"
        )
    }

    private fun parseTlvRecords(data: ByteArray): List<NfcTlvRecord> {
        val records = mutableListOf<NfcTlvRecord>()
        var offset = 0

        // Each record is one tag byte, one length byte (0 to 255) and that many value bytes. A
        // record that runs past the end stops parsing and is dropped, and a single trailing byte
        // is ignored.
        while (offset + 2 <= data.size) {
            val tag = "%02X".format(data[offset].toInt() and 0xFF)
            val length = data[offset + 1].toInt() and 0xFF
            val valueStart = offset + 2
            val valueEnd = valueStart + length
            if (valueEnd > data.size) {
                break
            }

            records += NfcTlvRecord(
                tag = tag,
                value = data.copyOfRange(valueStart, valueEnd)
            )
            offset = valueEnd
        }

        return records
    }

    private fun resolveStyleBlockData(records: List<NfcTlvRecord>): String? {
        for (tag in preferredStyleTags) {
            val record = records.firstOrNull { it.tag == tag && it.value.isNotEmpty() }
            if (record != null) return record.hexValue
        }

        // If no preferred tag has data, the first non-empty record outside A0, A1 and C1 is used.
        // The result is null when no such record exists.
        return records.firstOrNull { it.tag !in noisyStyleTags && it.value.isNotEmpty() }?.hexValue
    }

    // Drops a trailing 90 00 status word from the response
    private fun stripTrailingStatus(data: ByteArray): ByteArray {
        // Arrays shorter than 2 bytes, or ending in anything else, are returned as the same array.
        if (data.size >= 2 &&
            (data[data.lastIndex - 1].toUByte().toInt() == 0x90) &&
            (data.last().toUByte().toInt() == 0x00)
        ) {
            return data.copyOfRange(0, data.size - 2)
        }
        return data
    }

    // First 8 bytes of the SHA-256 digest as uppercase hex, for ids of devices without C1.
    @Throws(NoSuchAlgorithmException::class)
    private fun sha256Short(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .copyOf(8).toHexString().uppercase()

    /**
     * The code is compared case-insensitively, and any code not listed maps to the unknown-vendor
     * name.
     */
    private fun manufacturerName(code: String): String = when (code.uppercase()) {
        "8F" -> "复旦微电子"
        "F0" -> "FM_M_OTHER"
        else -> "未知厂商"
    }
}
