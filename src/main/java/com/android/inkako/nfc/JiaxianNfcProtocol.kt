/*
 * Turns a panel's pixel array into the ordered command list for one write to a display reached
 * over NFC. buildTransferPlan checks the selected panel and color mode and looks up that pair's
 * driver commands. imagePlanes and the pack helpers turn one byte per pixel into one or two packed
 * bit planes. Each plane is cut into fixed 255-byte packets, and the list ends with the color
 * mode's refresh command. shouldProbe reads a device's first status word and payload size to
 * decide whether to probe. hasDriver uses the same driver key format as buildTransferPlan.
 */
package com.android.inkako.nfc

import kotlin.experimental.inv

/**
 * Stateless object: every table and the probe command are built once when the object is first
 * used, and every function works only on its arguments.
 */
internal object JiaxianNfcProtocol {
    const val FAMILY = "jiaxian.iso7816.diy.v1"
    const val CONFIGURATION_PREFIX = "jiaxian_vendor."
    /**
     * Image bytes carried per packet; it is also written as the length byte in each packet header,
     * so the two always agree.
     */
    const val PAYLOAD_LENGTH = 250
    /**
     * Parsed once and reused as the first command of every transfer plan.
     */
    val probeCommand: ByteArray = hexToBytes("F0DB020000")

    /**
     * Returns true when the status is in the unsupported set, or when it is 9000 and no payload
     * came back. Because && binds tighter than ||, an unsupported status probes whatever the
     * payload size; for example ("6a82", 12) is true and ("9000", 12) is false.
     */
    fun shouldProbe(
        initialStatusHex: String,
        initialPayloadSize: Int,
    ): Boolean {
        // Uppercasing lets lowercase input such as "6a82" match the uppercase entries in
        // unsupportedDeviceQueryStatuses.
        val status = initialStatusHex.uppercase()
        return status in unsupportedDeviceQueryStatuses || status == "9000" && initialPayloadSize == 0
    }

    /**
     * Builds the same "<wireValue>-<panelId>" key that buildTransferPlan uses, so a true result
     * means the driver lookup there will not fail.
     */
    fun hasDriver(
        panelId: Int,
        colorMode: JiaxianColorMode,
    ): Boolean = "${colorMode.wireValue}-$panelId" in drivers

    /**
     * Throws IllegalArgumentException when the panel or color mode is missing, when no driver
     * exists for the pair, when the pixel count is wrong, or when a plane needs more than 256
     * packets. On success the command order is probe, driver, screen selection, all image packets
     * plane by plane, then refresh.
     */
    fun buildTransferPlan(
        pixelData: ByteArray,
        configuration: JiaxianNfcConfiguration,
    ): JiaxianTransferPlan {
        val panel = requireNotNull(configuration.panel) { "佳显NFC设备缺少已选择的屏幕配置" }
        val colorMode = requireNotNull(configuration.colorMode) { "佳显NFC设备缺少已选择的颜色配置" }
        val driverCommands = requireNotNull(drivers["${colorMode.wireValue}-${panel.id}"]) { "佳显NFC屏幕驱动配置不存在" }
        // One byte per pixel is expected, row by row; for example a 400 by 300 panel needs exactly
        // 120000 bytes.
        require(pixelData.size == panel.width * panel.height) {
            "佳显NFC像素数量不匹配（需要${panel.width * panel.height}，实际${pixelData.size}）"
        }
        val planes = imagePlanes(pixelData, panel, colorMode)
        val commands = mutableListOf(
            JiaxianTransferCommand(probeCommand, JiaxianCommandPhase.INITIALIZATION),
            JiaxianTransferCommand(hexToBytes(driverCommands.driverHex), JiaxianCommandPhase.INITIALIZATION),
            JiaxianTransferCommand(hexToBytes(driverCommands.screenSelectionHex), JiaxianCommandPhase.INITIALIZATION),
        )
        var packets = 0
        for (plane in planes) {
            // Ceiling division, kept to at least one packet so that an empty plane still sends one
            // packet of padding only; for example 1001 bytes gives (1001 + 249) / 250 = 5 packets.
            val packetCount = maxOf(1, (plane.data.size + PAYLOAD_LENGTH - 1) / PAYLOAD_LENGTH)
            // The packet index is written as a single byte in the header, so 256 packets (indices
            // 0 to 255) is the most that fits, which is at most 64000 bytes per plane.
            require(packetCount <= 0x100) { "佳显NFC图像分包数量过多（$packetCount）" }
            repeat(packetCount) { index ->
                // Packet: F0 D2, plane index, packet index, payload length, then padded payload
                val payload = ByteArray(255) { plane.paddingByte.toByte() }
                payload[0] = 0xf0.toByte()
                payload[1] = 0xd2.toByte()
                payload[2] = plane.index.toByte()
                payload[3] = index.toByte()
                payload[4] = PAYLOAD_LENGTH.toByte()
                // With 1001 bytes, packet 4 gets start 1000 and end 1001, so it carries one data
                // byte at offset 5 followed by 249 padding bytes.
                val start = index * PAYLOAD_LENGTH
                val end = minOf(start + PAYLOAD_LENGTH, plane.data.size)
                // The guard skips the copy when no data remains, which happens for the single
                // packet of an empty plane.
                if (start < end) plane.data.copyInto(payload, 5, start, end)
                commands += JiaxianTransferCommand(payload, JiaxianCommandPhase.IMAGE_DATA)
                packets++
            }
        }
        commands += JiaxianTransferCommand(hexToBytes(colorMode.refreshCommandHex), JiaxianCommandPhase.REFRESH)
        // rawByteCount counts packed plane bytes before padding and headers, not bytes sent;
        // imageCommandCount equals the number of IMAGE_DATA commands added.
        return JiaxianTransferPlan(
            commands = commands,
            rawByteCount = planes.sumOf { it.data.size },
            imageCommandCount = packets,
            refreshWaitMillis = colorMode.refreshWaitMillis,
        )
    }

    /**
     * Packs pixels into the numbered planes the device expects for the mode; plane index and
     * padding value go into each packet built from the plane.
     */
    private fun imagePlanes(
        pixels: ByteArray,
        panel: JiaxianPanel,
        colorMode: JiaxianColorMode,
    ): List<JiaxianImagePlane> = when (colorMode) {
        JiaxianColorMode.BLACK_WHITE -> {
            // Pixel value 0 becomes bit 0 and any other value becomes bit 1.
            val black = packBinary(pixels, panel.width) { value -> if (value == 0) 0 else 1 }
            when (panel.id) {
                // For panel 370 the image goes in plane 1, after a plane 0 of the same size filled
                // with 0xFF.
                370 -> listOf(
                    JiaxianImagePlane(0, ByteArray(black.size) { 0xff.toByte() }, 0xff),
                    JiaxianImagePlane(1, black, 0xff),
                )
                // For panel 420 the image stays in plane 0, and plane 1 is all zero bytes padded
                // with 0x00.
                420 -> listOf(
                    JiaxianImagePlane(0, black, 0xff),
                    JiaxianImagePlane(1, ByteArray(black.size), 0x00),
                )
                else -> listOf(JiaxianImagePlane(0, black, 0xff))
            }
        }
        JiaxianColorMode.BLACK_WHITE_RED -> {
            val black = packBinary(pixels, panel.width) { value -> if (value == 0) 0 else 1 }
            // Maps value 2 to bit 0 and everything else to 1, then inverts each byte, so only
            // pixels equal to 2 end up as set bits. For pixels 0, 1, 2 the black plane gets bits
            // 0, 1, 1 and this plane gets 0, 0, 1.
            val red = packBinary(pixels, panel.width) { value -> if (value == 2) 0 else 1 }.map { it.inv() }.toByteArray()
            listOf(
                JiaxianImagePlane(0, black, 0xff),
                JiaxianImagePlane(1, red, 0x00),
            )
        }
        JiaxianColorMode.BLACK_WHITE_RED_YELLOW -> listOf(
            JiaxianImagePlane(0, packQuaternary(pixels, panel.width), 0x55),
        )
    }

    /**
     * Packs eight pixels per byte, with the leftmost pixel in the most significant bit; only the
     * lowest bit of the callback result is kept. For example the pixels 0,1,1,0,0,0,0,1 with the
     * black mapping give 0x61.
     */
    private fun packBinary(
        pixels: ByteArray,
        width: Int,
        bit: (Int) -> Int,
    ): ByteArray {
        // Widths that are multiples of 8 keep each output byte inside one row; the callers only
        // pass pixel arrays whose size is width times height.
        require(width % 8 == 0)
        val output = ByteArray(pixels.size / 8)
        var outputIndex = 0
        for (y in pixels.indices step width) {
            for (x in 0 until width step 8) {
                var value = 0
                repeat(8) { bitIndex ->
                    value = (value shl 1) or (bit(pixels[y + x + bitIndex].toInt() and 0xff) and 1)
                }
                output[outputIndex++] = value.toByte()
            }
        }
        return output
    }

    /**
     * Packs four pixels per byte at two bits each, the first pixel in the top bits; pixels 3,0,1,2
     * give 0xC6. Only the low two bits of each pixel are kept, so a value of 4 packs as 0.
     */
    private fun packQuaternary(
        pixels: ByteArray,
        width: Int,
    ): ByteArray {
        require(width % 4 == 0)
        val output = ByteArray(pixels.size / 4)
        var outputIndex = 0
        for (y in pixels.indices step width) {
            for (x in 0 until width step 4) {
                var value = 0
                repeat(4) { pixelIndex ->
                    value = (value shl 2) or (pixels[y + x + pixelIndex].toInt() and 0x03)
                }
                output[outputIndex++] = value.toByte()
            }
        }
        return output
    }

    /**
     * Status words are stored in uppercase hex, matching the uppercased input in shouldProbe.
     */
    private val unsupportedDeviceQueryStatuses = setOf("6700", "6A81", "6A82", "6A86", "6D00", "6E00")
    /**
     * Keyed "<wireValue>-<panelId>"; each entry holds the driver command and the screen-selection
     * command, which buildTransferPlan sends in that order after the probe. A pair missing here
     * makes hasDriver false and buildTransferPlan throw.
     */
    private val drivers = mapOf(
        "2-97" to JiaxianDriverCommands("F0DB000067A0060720005800B8A4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401270101A1021101A10344000AA1054527010000A1023C05A103210080A1021880A1024E00A1034F2701A30124A20222F7A20120A40102A2021001A502000A", "F0DA000003F00720"),
        "2-153" to JiaxianDriverCommands("F0DB000062A006122000980098A4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401970001A1021101A103440012A1054597000000A1023C05A1021880A1024E00A1034F9700A30124A20222F7A20120A40102A2021001A502000A", "F0DA000003F01220"),
        "2-154" to JiaxianDriverCommands("F0DB000062A006122000C800C8A4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401C70001A1021101A103440018A10545C7000000A1023C05A1021880A1024E00A1034FC700A30124A20222F7A20120A40102A2021001A502000A", "F0DA000003F01220"),
        "2-213" to JiaxianDriverCommands("F0DB000067A0060020007A00FAA4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401270101A1021101A10344000FA1054527010000A1023C05A103210080A1021880A1024E00A1034F2701A30124A20222F7A20120A40102A2021001A502000A", "F0DA000003F00020"),
        "2-266" to JiaxianDriverCommands("F0DB000067A006062000980128A4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401270101A1021101A103440012A1054527010000A1023C05A103210080A1021880A1024E00A1034F2701A30124A20222F7A20120A40102A2021001A502000A", "F0DA000003F00620"),
        "2-270" to JiaxianDriverCommands("F0DB000062A006042000B00108A4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401270101A1021101A103440015A1054527010000A1023C05A1021880A1024E00A1034F2701A30124A20222F7A20120A40102A2021001A502000A", "F0DA000003F00420"),
        "2-290" to JiaxianDriverCommands("F0DB000067A006012000800128A4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401270101A1021101A10344000FA1054527010000A1023C05A103210080A1021880A1024E00A1034F2701A30124A20222F7A20120A40102A2021001A502000A", "F0DA000003F00120"),
        "2-370" to JiaxianDriverCommands("F0DB00005EA006512000F001A0A4010CA502000AA40108A502000AA4010CA502000AA40108A502000AA4010CA502000AA40108A502000AA4010CA502000AA40103A102001FA10104A40103A3021013A20112A502000AA40103A20102A40103A20207A5", "F0DA000003F05120"),
        "2-420" to JiaxianDriverCommands("F0DB000063A00603300190012CA4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A104012B0101A1021101A103440031A105452B010000A1023C01A1021880A1024E00A1034F2B01A3022426A20222F7A20120A40102A2021001A502000A", "F0DA000003F00330"),
        "3-97" to JiaxianDriverCommands("F0DB000068A0060730005800B8A4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401270101A1021101A10344000AA1054527010000A1023C05A103210080A1021880A1024E00A1034F2701A3022426A20222F7A20120A40102A2021001A502000A", "F0DA000003F00730"),
        "3-153" to JiaxianDriverCommands("F0DB000063A006123000980098A4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401970001A1021101A103440012A1054597000000A1023C05A1021880A1024E00A1034F9700A3022426A20222F7A20120A40102A2021001A502000A", "F0DA000003F01230"),
        "3-154" to JiaxianDriverCommands("F0DB000063A006123000C800C8A4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401C70001A1021101A103440018A10545C7000000A1023C05A1021880A1024E00A1034FC700A3022426A20222F7A20120A40102A2021001A502000A", "F0DA000003F01230"),
        "3-213" to JiaxianDriverCommands("F0DB000068A0060030007A00FAA4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401270101A1021101A10344000FA1054527010000A1023C05A103210080A1021880A1024E00A1034F2701A3022426A20222F7A20120A40102A2021001A502000A", "F0DA000003F00030"),
        "3-266" to JiaxianDriverCommands("F0DB000068A006063000980128A4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401270101A1021101A103440012A1054527010000A1023C05A103210080A1021880A1024E00A1034F2701A3022426A20222F7A20120A40102A2021001A502000A", "F0DA000003F00630"),
        "3-270" to JiaxianDriverCommands("F0DB000063A006043000B00108A4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401270101A1021101A103440015A1054527010000A1023C05A1021880A1024E00A1034F2701A3022426A20222F7A20120A40102A2021001A502000A", "F0DA000003F00430"),
        "3-290" to JiaxianDriverCommands("F0DB000068A006013000800128A4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A10401270101A1021101A10344000FA1054527010000A1023C05A103210080A1021880A1024E00A1034F2701A3022426A20222F7A20120A40102A2021001A502000A", "F0DA000003F00130"),
        "3-370" to JiaxianDriverCommands("F0DB00005EA006513000F001A0A4010CA502000AA40108A502000AA4010CA502000AA40108A502000AA4010CA502000AA40108A502000AA4010CA502000AA40103A102000FA10104A40103A3021013A20112A502000AA40103A20102A40103A20207A5", "F0DA000003F05130"),
        "3-420" to JiaxianDriverCommands("F0DB000063A00603300190012CA4010CA502000AA40108A502000AA4010CA502000AA40102A10112A40102A104012B0101A1021101A103440031A105452B010000A1023C01A1021880A1024E00A1034F2B01A3022426A20222F7A20120A40102A2021001A502000A", "F0DA000003F00330"),
        "4-97" to JiaxianDriverCommands("F0DB000076A006072000B000B8A40108A5020028A4010CA5020028A40103A1024D78A103000F29A103010700A10403105444A1080605003F0A25121AA1025037A103600202A10561005800B8A102E71CA102E322A102B4D0A102E901A1023008A10104A40103A30110A2021200A40103A2020200A40103A20207A5", "F0DA000003F00720"),
        "4-153" to JiaxianDriverCommands("F0DB00005AA006122001300098A40108A5020028A4010CA5020028A40103A1024D78A103000F29A108060D123020192A22A1025037A1056100980098A102E901A1023008A10104A40103A30110A2021200A40103A2020200A40103A20207A5", "F0DA000003F01220"),
        "4-154" to JiaxianDriverCommands("F0DB00005AA0061220019000C8A40108A5020028A4010CA5020028A40103A1024D78A103000F29A108060D123020192A22A1025037A1056100C800C8A102E901A1023008A10104A40103A30110A2021200A40103A2020200A40103A20207A5", "F0DA000003F01220"),
        "4-213" to JiaxianDriverCommands("F0DB000038A0060020010000FAA40108A5020028A4010CA5020028A40103A102E901A10104A40103A30110A2021200A40103A2020200A40103A20207A5", "F0DA000003F00020"),
        "4-266" to JiaxianDriverCommands("F0DB00007AA006062001300128A40108A502000AA4010CA502000AA40103A1024D78A103000F29A103010700A10403105444A1080605003F0A25121AA1025037A103600202A1056100980128A102E71CA102E322A102B4D0A102B503A102E901A1023008A10104A40103A30110A2021200A40103A2020200A40103A20207A5", "F0DA000003F00620"),
        "4-267" to JiaxianDriverCommands("F0DB00007AA006062001700168A40108A5020028A4010CA5020028A40103A1024D78A103000F29A103010700A10403105444A1080605003F0A25121AA1025037A103600202A1056100B80168A102E71CA102E322A102B4D0A102B503A102E901A1023008A10104A40103A30110A2021200A40103A2020200A40103A20207A5", "F0DA000003F00620"),
        "4-270" to JiaxianDriverCommands("F0DB00007AA006062001600108A40108A502000AA4010CA502000AA40103A1024D78A103000F29A103010700A10403105444A1080605003F0A25121AA1025037A103600202A1056100B00128A102E71CA102E322A102B4D0A102B503A102E901A1023008A10104A40103A30110A2021200A40103A2020200A40103A20207A5", "F0DA000003F00620"),
        "4-290" to JiaxianDriverCommands("F0DB00007AA006012001000128A40108A5020028A4010CA5020028A40103A1024D78A103000F29A103010700A10403105444A1080605003F0A25121AA1025037A103600202A1056100800128A102E71CA102E322A102B4D0A102B503A102E901A1023008A10104A40103A30110A2021200A40103A2020200A40103A20207A5", "F0DA000003F00120"),
        "4-291" to JiaxianDriverCommands("F0DB00007AA006012001500180A40108A5020028A4010CA5020028A40103A1024D78A103000F29A103010700A10403105444A1080605003F0A25121AA1025037A103600202A1056100A80180A102E71CA102E322A102B4D0A102B503A102E901A1023008A10104A40103A30110A2021200A40103A2020200A40103A20207A5", "F0DA000003F00120"),
        "4-370" to JiaxianDriverCommands("F0DB0000A5A006512001E001A0A40108A5020028A4010CA5020028A40103A103000F29A10701070022780A22A10403105444A10406C0C0C0A1023008A1024100A1025037A103600202A1056100F001A0A1056500000000A102E71CA102E322A102FFA5A107EF011E0A1B0B17A108C3FDDC01DD08DE41A10301E803A102DA07A102C900A102A80FA102FFE3A102E901A10104A40103A30110A2021200A40103A2020200A40103A20207A5", "F0DA000003F05120"),
    )

    /**
     * Whitespace is stripped first, so spaced hex such as "F0 DB" is accepted. An odd number of
     * digits fails the require, and a non-hex pair makes toInt(16) throw NumberFormatException.
     * Each pair becomes one byte, so "FF" gives -1 as a signed Byte.
     */
    fun hexToBytes(value: String): ByteArray {
        val normalized = value.filterNot(Char::isWhitespace)
        require(normalized.length % 2 == 0)
        return ByteArray(normalized.length / 2) { index ->
            normalized.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }
}
