/*
 * Decodes raw notification bytes from several families of Bluetooth display and printer devices
 * into BluetoothTelemetryEvent values. parse picks one decoder by family, and parseAll can also
 * split a standard-family buffer that holds several 9-byte status frames. Each decoder checks
 * lengths and marker bytes before reading fields and returns null when nothing matches, so null
 * means the bytes were not recognised. Small helpers read bytes as 0..255 ints and map screen
 * codes to pixel sizes. The object keeps no state between calls.
 */
package com.android.inkako.bluetooth

object BluetoothNotificationParser {
    /**
     * Exact length of one standard V2 packet-status frame, used both to validate a single frame
     * and to split a batch in parseAll.
     */
    private const val STANDARD_V2_STATUS_FRAME_SIZE = 9

    /**
     * Routes to the decoder for the family; standardColorCount only affects STANDARD_EINK image
     * end markers, and UNKNOWN always yields null.
     */
    fun parse(family: BluetoothDeviceFamily, bytes: ByteArray, standardColorCount: Int? = null): BluetoothTelemetryEvent? =
        when (family) {
            BluetoothDeviceFamily.STANDARD_EINK -> parseStandard(bytes, standardColorCount)
            BluetoothDeviceFamily.INKCARD -> parseInkcard(bytes)
            BluetoothDeviceFamily.NRF_EPD -> parseNrf(bytes)
            BluetoothDeviceFamily.MOTEE -> parseMotee(bytes)
            BluetoothDeviceFamily.THERMAL_PRINTER -> parseText(bytes)
            BluetoothDeviceFamily.UNKNOWN -> null
        }

    /**
     * Splitting is tried only for STANDARD_EINK buffers that are an exact multiple of 9 and longer
     * than one frame, e.g. 18 or 27 bytes; a lone 9-byte frame goes through parse, which tries the
     * status frame first anyway.
     */
    fun parseAll(family: BluetoothDeviceFamily, bytes: ByteArray, standardColorCount: Int? = null): List<BluetoothTelemetryEvent> {
        if (family == BluetoothDeviceFamily.STANDARD_EINK &&
            bytes.size > STANDARD_V2_STATUS_FRAME_SIZE &&
            bytes.size % STANDARD_V2_STATUS_FRAME_SIZE == 0
        ) {
            val frames = bytes.asList()
                .chunked(STANDARD_V2_STATUS_FRAME_SIZE)
                .map { chunk -> parseStandardV2PacketStatus(chunk.toByteArray()) }
            // All-or-nothing: if any chunk fails validation, the whole buffer is parsed as one
            // packet instead, so a packet whose length happens to be a multiple of 9 is not
            // half-split.
            if (frames.all { it != null }) return frames.filterNotNull()
        }
        // An unrecognised packet gives an empty list rather than null.
        return listOfNotNull(parse(family, bytes, standardColorCount))
    }

    /**
     * 取第一个字节，按十六进制格式作为固件版本号。
     */
    fun parseNrfFirmwareVersion(bytes: ByteArray): BluetoothTelemetryEvent.FirmwareVersion? {
        // An empty array yields null; the byte is read unsigned, so 0x0a gives "0x0A" and 0xff
        // gives "0xFF" rather than a negative value.
        val first = bytes.firstOrNull() ?: return null
        return BluetoothTelemetryEvent.FirmwareVersion("0x%02X".format(first.toUnsignedInt()))
    }

    /**
     * Layout: byte 0 is 0xfb, byte 1 is the image index, bytes 2-4 hold the packet sequence and
     * bytes 5-6 the total data length, which must be 1. Byte 7 is ok (0 or 1) and byte 8 is the
     * checksum.
     */
    fun parseStandardV2PacketStatus(bytes: ByteArray): BluetoothTelemetryEvent.StandardV2PacketStatus? {
        // Every check below must pass or the frame is rejected with null, so a frame from another
        // command never becomes a status event.
        if (bytes.size != STANDARD_V2_STATUS_FRAME_SIZE) return null
        if (bytes.unsignedByteAt(0) != 0xfb) return null
        // The total data length is big-endian, e.g. bytes 00 01 give 1.
        val totalDataLen = (bytes.unsignedByteAt(5) shl 8) or bytes.unsignedByteAt(6)
        val ok = bytes.unsignedByteAt(7)
        if (totalDataLen != 1 || ok !in 0..1) return null

        // The checksum is the sum of bytes 0-7 modulo 256; for fb 00 00 00 05 00 01 01 the sum
        // 0x102 keeps only 0x02, which byte 8 must equal.
        val calculatedChecksum = bytes.dropLast(1).fold(0) { checksum, value ->
            (checksum + value.toUnsignedInt()) and 0xff
        }
        if (bytes.unsignedByteAt(8) != calculatedChecksum) return null

        val imageIndex = bytes.unsignedByteAt(1)
        // The sequence is a 24-bit big-endian number, e.g. 00 01 02 gives 258.
        val packetSequence = (bytes.unsignedByteAt(2) shl 16) or
            (bytes.unsignedByteAt(3) shl 8) or
            bytes.unsignedByteAt(4)
        return BluetoothTelemetryEvent.StandardV2PacketStatus(
            imageIndex = imageIndex,
            packetSequence = packetSequence,
            succeeded = ok == 1,
        )
    }

    /**
     * Accepts only a 20-byte packet: header 6b 14, length byte 0x10 (16 payload bytes plus 4
     * header bytes), byte 3 equal to 1, and a checksum accepted by StandardEinkPacketCodec; the
     * result carries no data.
     */
    fun parseStandardRefreshAcknowledgement(bytes: ByteArray): BluetoothTelemetryEvent.StandardRefreshAcknowledged? {
        if (bytes.size < 4 || bytes.unsignedByteAt(0) != 0x6b || bytes.unsignedByteAt(1) != 0x14) return null
        val payloadLength = bytes.unsignedByteAt(2)
        if (payloadLength != 0x10 || bytes.size != payloadLength + 4 || bytes.unsignedByteAt(3) != 0x01) return null
        if (!StandardEinkPacketCodec.hasValidChecksum(bytes)) return null
        return BluetoothTelemetryEvent.StandardRefreshAcknowledged
    }

    /**
     * Fixed-shape frames are tried first, then the 0xab transfer reply, then the 0x6b command
     * replies keyed by byte 1; packets shorter than 3 bytes are rejected before any read.
     */
    private fun parseStandard(bytes: ByteArray, expectedColorCount: Int?): BluetoothTelemetryEvent? {
        if (bytes.size < 3) return null

        parseStandardV2PacketStatus(bytes)?.let { return it }
        parseStandardRefreshAcknowledgement(bytes)?.let { return it }

        val header = bytes.unsignedByteAt(0)
        val command = bytes.unsignedByteAt(1)
        // Byte 1 is the image index and bytes 2-3 are a big-endian sequence. Any tail other than 01
        // 01 with sequence 0xffff, or 01 00, yields null.
        if (header == 0xab && bytes.size >= 6) {
            val sequence = (bytes.unsignedByteAt(2) shl 8) or bytes.unsignedByteAt(3)
            val success = sequence == 0xffff &&
                bytes.unsignedByteAt(4) == 0x01 &&
                bytes.unsignedByteAt(5) == 0x01
            val completedDisplayEnded =
                bytes.unsignedByteAt(4) == 0x01 && bytes.unsignedByteAt(5) == 0x00
            if (!success && !completedDisplayEnded) return null
            return BluetoothTelemetryEvent.TransferResult(
                success = success,
                imageIndex = command,
                line = sequence.takeIf { completedDisplayEnded || it != 0xffff },
                detail = if (success) "图片传输成功" else "图片传输失败",
            )
        }
        // A 0xab packet shorter than 6 bytes also ends here with null.
        if (header != 0x6b) return null

        return when (command) {
            // Byte 3 is the colour count and byte 4 the screen code; an unknown code gives a 0 by
            // 0 size rather than null.
            0x15 -> if (bytes.size >= 5) {
                val colorCount = bytes.unsignedByteAt(3)
                val screenCode = bytes.unsignedByteAt(4)
                val size = standardScreenSize(screenCode)
                BluetoothTelemetryEvent.ScreenInfo(colorCount, screenCode, size.first, size.second)
            } else {
                null
            }

            // The version is three decimal parts, e.g. bytes 1 2 3 give "1.2.3".
            0x11 -> if (bytes.size >= 6) {
                BluetoothTelemetryEvent.FirmwareVersion(
                    "${bytes.unsignedByteAt(3)}.${bytes.unsignedByteAt(4)}.${bytes.unsignedByteAt(5)}",
                )
            } else {
                null
            }

            // Branch order matters: 01 02 6f must be tested before the shorter 01 02 busy test,
            // which would also match it, and any other 0x01 reply counts as a successful
            // acknowledgement.
            0x01 -> if (
                bytes.size >= 5 &&
                bytes.unsignedByteAt(2) == 0x01 &&
                bytes.unsignedByteAt(3) == 0x02 &&
                bytes.unsignedByteAt(4) == 0x6f
            ) {
                BluetoothTelemetryEvent.TransferResult(
                    success = false,
                    imageIndex = null,
                    detail = "设备暂不允许继续投图",
                )
            } else if (
                bytes.size >= 4 &&
                bytes.unsignedByteAt(2) == 0x01 &&
                bytes.unsignedByteAt(3) == 0x02
            ) {
                BluetoothTelemetryEvent.StandardDeviceBusy
            } else if (
                bytes.size >= 7 &&
                bytes.unsignedByteAt(2) == 0x06 &&
                bytes.unsignedByteAt(3) == 0x00
            ) {
                val returnedColor = bytes.unsignedByteAt(4)
                // With an expected count only that value matches; without one any of 2, 4, 6 or 8
                // does. E.g. expected 4 and returned 6 is a mismatch whose detail lists "4".
                val allowedColors = expectedColorCount?.let { setOf(it) } ?: setOf(2, 4, 6, 8)
                val matches = returnedColor in allowedColors
                val imageIndex = bytes.unsignedByteAt(5)
                BluetoothTelemetryEvent.StandardImageEndMarker(
                    imageIndex = imageIndex,
                    colorCount = returnedColor,
                    colorMatches = matches,
                    detail = if (matches) {
                        "图片结束标记已确认"
                    } else {
                        "图片结束标记颜色不匹配：设备返回 $returnedColor 色，当前连接为 ${allowedColors.sorted().joinToString("/")} 色"
                    },
                )
            } else {
                BluetoothTelemetryEvent.TransferResult(
                    success = true,
                    imageIndex = null,
                    detail = "图片指令已应答",
                )
            }

            // Bytes 3-4 are big-endian seconds, e.g. 00 3c gives 60, while ff ff gives a null
            // interval.
            0x17 -> if (bytes.size >= 5) {
                val seconds = ((bytes.unsignedByteAt(3) shl 8) or bytes.unsignedByteAt(4))
                    .takeUnless { it == 0xffff }
                BluetoothTelemetryEvent.CarouselInterval(seconds)
            } else {
                null
            }

            0x16 -> if (
                bytes.size >= 4 &&
                bytes.unsignedByteAt(2) == 0x00 &&
                bytes.unsignedByteAt(3) == 0x01
            ) {
                BluetoothTelemetryEvent.StandardFlashCleared
            } else {
                null
            }

            // Byte 3 is the charging state, byte 4 the percent clamped to 0..100, and bytes 5-6
            // big-endian millivolts, e.g. 0c e4 gives 3300.
            0x18 -> if (bytes.size >= 7) {
                BluetoothTelemetryEvent.Battery(
                    percent = bytes.unsignedByteAt(4).coerceIn(0, 100),
                    chargingState = bytes.unsignedByteAt(3),
                    voltageMv = (bytes.unsignedByteAt(5) shl 8) or bytes.unsignedByteAt(6),
                )
            } else {
                null
            }

            // The serial number is the 16 bytes at indices 3 through 18.
            0x1a -> if (bytes.size >= 19) {
                BluetoothTelemetryEvent.SerialNumber(asciiOrHex(bytes.copyOfRange(3, 19)))
            } else {
                null
            }

            // No length check beyond the 3-byte minimum applied earlier.
            0x13 -> BluetoothTelemetryEvent.DeviceNameUpdated
            // Byte 4 equal to 1 means the beep is on; any other value means off.
            0x1b -> if (bytes.size >= 5) {
                BluetoothTelemetryEvent.DisconnectBeep(bytes.unsignedByteAt(4) == 0x01)
            } else {
                null
            }

            else -> null
        }
    }

    /**
     * An acknowledgement recognised by InkcardPacketCodec wins over every other layout; its status
     * is shown in uppercase hex, e.g. 10 gives "A".
     */
    private fun parseInkcard(bytes: ByteArray): BluetoothTelemetryEvent? {
        InkcardPacketCodec.parseAcknowledgement(bytes)?.let { ack ->
            return BluetoothTelemetryEvent.TransferResult(
                success = ack.success,
                imageIndex = null,
                detail = "inkcard status=0x${ack.status.toString(16).uppercase()}",
            )
        }
        // Other inkcard frames must be at least 4 bytes, end with byte 0x19 and start with tag
        // 0x90 or 0x91.
        if (bytes.size < 4 || bytes.last() != '\u0019'.code.toByte()) return null
        val tag = bytes.unsignedByteAt(0)
        if (tag != 0x90 && tag != 0x91) return null
        return when (bytes.unsignedByteAt(1)) {
            // Width, height and packet size are big-endian pairs, battery is clamped to 0..100,
            // and an unknown colour code counts as 2 colours.
            0x00 -> if (bytes.size >= 12) {
                val colorCode = bytes.unsignedByteAt(3)
                    BluetoothTelemetryEvent.InkcardDeviceInfo(
                        screenMode = bytes.unsignedByteAt(2),
                        colorCode = colorCode,
                        colorCount = inkcardColorCount(colorCode),
                        width = (bytes.unsignedByteAt(4) shl 8) or bytes.unsignedByteAt(5),
                        height = (bytes.unsignedByteAt(6) shl 8) or bytes.unsignedByteAt(7),
                        packetSize = (bytes.unsignedByteAt(8) shl 8) or bytes.unsignedByteAt(9),
                        batteryPercent = bytes.unsignedByteAt(10).coerceIn(0, 100),
                    )
                } else {
                null
            }

            // The version is "major.minor" from bytes 2 and 3, e.g. 1 4 gives "1.4".
            0x09 -> if (bytes.size >= 5) {
                BluetoothTelemetryEvent.FirmwareVersion("${bytes.unsignedByteAt(2)}.${bytes.unsignedByteAt(3)}")
            } else {
                null
            }

            else -> null
        }
    }

    /**
     * A packet made only of printable ASCII is treated as text; otherwise at least 8 bytes are
     * needed, with the driver code at byte 7.
     */
    private fun parseNrf(bytes: ByteArray): BluetoothTelemetryEvent? {
        if (bytes.isEmpty()) return null
        if (bytes.all { it.toUnsignedInt() in 0x20..0x7e }) return parseText(bytes)
        if (bytes.size < 8) return null
        val screenCode = bytes.unsignedByteAt(7)
        val size = nrfScreenSize(screenCode)
        // nrfScreenSize returns 0 to 0 for unknown codes, so those packets are dropped instead of
        // reporting a zero-sized screen.
        if (size.first <= 0 || size.second <= 0) return null
        return BluetoothTelemetryEvent.NrfConfig(
            driverCode = screenCode,
            colorCount = nrfColorCount(screenCode),
            width = size.first,
            height = size.second,
        )
    }

    /**
     * The checks run in order: the refresh-complete marker, refresh lock replies, then command
     * replies that may carry a leading status byte.
     */
    private fun parseMotee(bytes: ByteArray): BluetoothTelemetryEvent? {
        if (bytes.isEmpty()) return null
        // Only the exact two-byte packet ff ff counts as refresh completed.
        if (bytes.size == 2 && bytes.unsignedByteAt(0) == 0xff && bytes.unsignedByteAt(1) == 0xff) {
            return BluetoothTelemetryEvent.MoteeRefreshCompleted
        }
        // A lock value other than 0 or 1 falls through to the later checks.
        if (bytes.size >= 2 && bytes.unsignedByteAt(0) == MoteeDirectCastPacketCodec.REFRESH_LOCK_COMMAND) {
            val value = bytes.unsignedByteAt(1)
            if (value in 0..1) return BluetoothTelemetryEvent.MoteeRefreshLock(value == 1)
        }
        if (bytes.size >= 2 && bytes.unsignedByteAt(0) == 0x00 && bytes.unsignedByteAt(1) == MoteeDirectCastPacketCodec.REFRESH_LOCK_COMMAND) {
            return BluetoothTelemetryEvent.MoteeRefreshLockRejected
        }
        // A leading 0x00 before one of these known commands is a status prefix, so every field
        // read below shifts by one through offset.
        val hasStatus = bytes.size >= 2 &&
            bytes.unsignedByteAt(0) == 0x00 &&
            bytes.unsignedByteAt(1) in setOf(
                MoteeCommandCodec.STATUS,
                MoteeCommandCodec.SERIAL,
                MoteeCommandCodec.IMAGE_CONFIG,
                MoteeCommandCodec.ANTI_LOST_CONTACT,
                MoteeCommandCodec.TIME_MODE,
                MoteeCommandCodec.CALENDAR_MODE,
                MoteeCommandCodec.IMAGE_MODE,
                MoteeCommandCodec.ANTI_LOST_MODE,
            )
        val offset = if (hasStatus) 1 else 0
        return when (bytes.unsignedByteAt(offset)) {
            MoteeCommandCodec.IMAGE_MODE -> BluetoothTelemetryEvent.MoteeDisplayMode(mode = 2)
            MoteeCommandCodec.ANTI_LOST_MODE -> BluetoothTelemetryEvent.MoteeDisplayMode(mode = 3)
            MoteeCommandCodec.TIME_MODE -> BluetoothTelemetryEvent.MoteeDisplayMode(mode = 0)
            MoteeCommandCodec.CALENDAR_MODE -> BluetoothTelemetryEvent.MoteeDisplayMode(mode = 1)
            // At least offset+3 bytes are required; the five optional fields appear only when the
            // packet has at least offset+8 bytes, and the low-power voltage is little-endian at
            // offset+10 and offset+11 and needs offset+12 bytes.
            MoteeCommandCodec.IMAGE_CONFIG -> if (bytes.size >= offset + 3) {
                val antiLostEnabled = bytes.unsignedByteAt(offset + 1) > 0
                val imageAutoplay = bytes.unsignedByteAt(offset + 2)
                val slotMask = bytes.unsignedByteOrNull(offset + 3, offset + 8)
                val antiLostValid = bytes.unsignedByteOrNull(offset + 4, offset + 8)?.let { it > 0 }
                val batteryMode = bytes.unsignedByteOrNull(offset + 5, offset + 8)
                val numberStyle = bytes.unsignedByteOrNull(offset + 6, offset + 8)
                val inverted = bytes.unsignedByteOrNull(offset + 7, offset + 8)?.let { it > 0 }
                val lowPowerMv = bytes.unsignedByteOrNull(offset + 10, offset + 12)
                    ?.let { low -> ((bytes.unsignedByteAt(offset + 11) shl 8) or low) }
                BluetoothTelemetryEvent.MoteeImageConfig(
                    antiLostEnabled = antiLostEnabled,
                    imageAutoplay = imageAutoplay,
                    slotMask = slotMask,
                    antiLostValid = antiLostValid,
                    batteryMode = batteryMode,
                    numberStyle = numberStyle,
                    inverted = inverted,
                    lowPowerMv = lowPowerMv,
                )
            } else {
                null
            }
            MoteeCommandCodec.ANTI_LOST_CONTACT -> if (bytes.size >= offset + 2) {
                // The declared length is clamped to 24 and to the bytes actually present; e.g. a
                // 10-byte packet with offset 0 declaring 30 reads min(24, 8) = 8 bytes, and
                // non-printable bytes are dropped.
                val length = bytes.unsignedByteAt(offset + 1).coerceAtMost(24).coerceAtMost(bytes.size - offset - 2)
                val contact = bytes.copyOfRange(offset + 2, offset + 2 + length)
                    .filter { it.toUnsignedInt() in 0x20..0x7e }
                    .toByteArray()
                    .decodeToString()
                BluetoothTelemetryEvent.MoteeContact(contact)
            } else {
                null
            }
            // At least offset+12 bytes are needed; the board identity and low-power voltage need
            // offset+18 and offset+20 bytes respectively.
            MoteeCommandCodec.STATUS -> if (bytes.size >= offset + 12) {
                val supports = bytes.unsignedByteAt(offset + 11)
                // Three fixed marker bytes must precede the board id, and the revision reads from
                // the same marked block.
                val hasBoardIdentity = bytes.size >= offset + 18 &&
                    bytes.unsignedByteAt(offset + 12) == 0x4d &&
                    bytes.unsignedByteAt(offset + 13) == 0x4f &&
                    bytes.unsignedByteAt(offset + 14) == 0x45
                val boardId = if (hasBoardIdentity) bytes.unsignedByteAt(offset + 15) else null
                val batteryPercent = bytes.unsignedByteAt(offset + 1).coerceIn(0, 100)
                // The voltage is little-endian.
                val voltageMv = bytes.unsignedByteAt(offset + 2) or (bytes.unsignedByteAt(offset + 3) shl 8)
                val displayMode = bytes.unsignedByteAt(offset + 6)
                val antiLostEnabled = bytes.unsignedByteAt(offset + 7) > 0
                val antiLostValid = bytes.unsignedByteAt(offset + 9) > 0
                val slotMask = bytes.unsignedByteAt(offset + 8)
                // Bit 7 of the supports byte flags that bits 4-6 hold the current slot, e.g. 0xb0
                // gives slot 3; without the flag the slot is null.
                val currentImageSlot = if (supports and 0x80 != 0) (supports ushr 4) and 0x07 else null
                val lowPowerMv = if (bytes.size >= offset + 20) {
                    bytes.unsignedByteAt(offset + 18) or (bytes.unsignedByteAt(offset + 19) shl 8)
                } else {
                    null
                }
                // boardId is null when the identity marker is absent, and it is passed on as is.
                val hardwareModel = MoteeDeviceCatalog.modelCodeForBoardId(boardId)
                // The two revision bytes are joined in order as hex, e.g. 01 02 gives "0x0102".
                val hardwareRevision = if (hasBoardIdentity) {
                    "0x%02X%02X".format(bytes.unsignedByteAt(offset + 16), bytes.unsignedByteAt(offset + 17))
                } else {
                    null
                }
                BluetoothTelemetryEvent.MoteeStatus(
                    batteryPercent = batteryPercent,
                    voltageMv = voltageMv,
                    displayMode = displayMode,
                    antiLostEnabled = antiLostEnabled,
                    antiLostValid = antiLostValid,
                    slotMask = slotMask,
                    currentImageSlot = currentImageSlot,
                    lowPowerMv = lowPowerMv,
                    hardwareModel = hardwareModel,
                    hardwareRevision = hardwareRevision,
                )
            } else {
                null
            }
            // Printable bytes after the command byte form the serial, trimmed; if none remain,
            // every byte after the command is shown as hex, and only a packet with nothing after
            // the command yields null.
            MoteeCommandCodec.SERIAL -> {
                val serial = bytes.copyOfRange((offset + 1).coerceAtMost(bytes.size), bytes.size)
                    .filter { it.toUnsignedInt() in 0x20..0x7e }
                    .toByteArray()
                    .decodeToString()
                    .trim()
                    .ifEmpty { bytes.copyOfRange((offset + 1).coerceAtMost(bytes.size), bytes.size).joinToString("") { "%02X".format(it.toUnsignedInt()) } }
                serial.takeIf { it.isNotEmpty() }?.let { BluetoothTelemetryEvent.SerialNumber(it) }
            }
            else -> null
        }
    }

    /**
     * Decodes as UTF-8 and trims; an empty or whitespace-only payload yields null.
     */
    private fun parseText(bytes: ByteArray): BluetoothTelemetryEvent? =
        bytes.decodeToString().trim().takeIf { it.isNotEmpty() }?.let { BluetoothTelemetryEvent.TextMessage(it) }

    /**
     * The standard panel catalog is consulted first, and the NRF table is the fallback for codes
     * it does not know.
     */
    fun standardScreenSize(code: Int): Pair<Int, Int> =
        StandardEinkPanelCatalog.screenSize(code) ?: nrfScreenSize(code)

    /**
     * Only the low 4 bits select the size, e.g. 0x16 gives code 6 and 800 by 480; codes 0, 14 and
     * 15 give 0 to 0.
     */
    fun nrfScreenSize(rawCode: Int): Pair<Int, Int> = when (rawCode and 0x0f) {
        1, 2, 3, 4, 5 -> 400 to 300
        6, 7, 12 -> 800 to 480
        8, 9 -> 640 to 384
        10, 11 -> 880 to 528
        13 -> 648 to 480
        else -> 0 to 0
    }

    /**
     * Unlike the Motee serial filter, takeWhile stops at the first non-printable byte; if no
     * printable text leads, all bytes are shown as hex.
     */
    private fun asciiOrHex(bytes: ByteArray): String {
        val ascii = bytes
            .takeWhile { it.toUnsignedInt() in 0x20..0x7e }
            .toByteArray()
            .decodeToString()
            .trim()
        return ascii.ifEmpty { bytes.joinToString("") { "%02X".format(it.toUnsignedInt()) } }
    }

    /**
     * Throws on an index past the end, so each caller checks the size first.
     */
    private fun ByteArray.unsignedByteAt(index: Int): Int = this[index].toUnsignedInt()

    /**
     * The gate is the array size, not the index, so several optional fields appear or vanish
     * together at one size threshold.
     */
    private fun ByteArray.unsignedByteOrNull(index: Int, minimumSize: Int): Int? =
        if (size >= minimumSize) unsignedByteAt(index) else null

    /**
     * Masks off sign extension, e.g. byte -1 becomes 255.
     */
    private fun Byte.toUnsignedInt(): Int = toInt() and 0xff

    /**
     * Unknown colour codes fall back to 2 colours.
     */
    private fun inkcardColorCount(code: Int): Int = when (code) {
        0x00 -> 2
        0x01 -> 3
        0x02 -> 4
        0x04 -> 6
        0x08 -> 7
        else -> 2
    }

    /**
     * Returns 3 for every code; rawCode is not read.
     */
    private fun nrfColorCount(rawCode: Int): Int = 3
}
