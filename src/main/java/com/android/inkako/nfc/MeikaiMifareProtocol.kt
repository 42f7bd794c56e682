/*
 * Builds the byte frames sent to the NFC tag, wraps and unwraps control frames with AES, checks
 * reply status bytes, derives a channel token from the tag's random number, and parses the
 * configuration reply into a MeikaiMifareConfiguration. A caller passes each command and its
 * command type through encodedCommand and sends the result. The caller then gives the reply and
 * the same type to decodedResponse before checking it with isAcceptedResponse or a specific
 * validator or parser. The object holds only constants and no mutable state. Malformed input
 * raises MeikaiMifareProtocolException, which is an IllegalArgumentException rather than an
 * IOException.
 */
package com.android.inkako.nfc

/**
 * NFC Mifare命令构造、认证载荷加解密、响应校验与配置解析。
 */
object MeikaiMifareProtocol {

    /**
     * Byte 7 of a channel reply must equal this value for validateProjectionChannelResponse to
     * pass.
     */
    private const val PROJECTION_CHANNEL = 11

    /**
     * Only frames of exactly this size are encrypted by encodedCommand and decrypted by
     * decodedResponse; any other size passes through as a copy.
     */
    private const val CONTROL_FRAME_LENGTH = 32
    /**
     * Covers index 25, the highest byte parseConfiguration reads.
     */
    private const val MINIMUM_CONFIGURATION_LENGTH = 30
    /**
     * These lengths are exact, not minimums: a 4-byte random reply, a 4-byte session token and a
     * 6-byte channel token.
     */
    private const val RANDOM_RESPONSE_LENGTH = 4
    private const val DEVICE_TOKEN_LENGTH = 4
    private const val CHANNEL_TOKEN_LENGTH = 6

    /**
     * 获取随机数命令。
     */
    fun getRandomNumberCommand(): ByteArray = byteArrayOf(0xb0.toByte())

    /**
     * 获取通道修改命令。
     */
    fun getChangeChannelCommand(): ByteArray = byteArrayOf()

    /**
     * 获取加密查询命令。
     */
    fun getQueryEncryptionCommand(): ByteArray = ByteArray(CONTROL_FRAME_LENGTH)

    /**
     * 获取链路检测命令。
     */
    fun getCheckLinkCommand(): ByteArray = byteArrayOf(0x30, 0x00)

    /**
     * 获取令牌命令。
     */
    fun getGetTokenCommand(): ByteArray = buildList {
        addAll(byteArrayOf().toList())
        repeat(CONTROL_FRAME_LENGTH - 3) { add(0x00.toByte()) }
    }.toByteArray()

    /**
     * 使用当前通道令牌构造设置校验命令。
     */
    fun secretVerifyCommand(channelToken: ByteArray): ByteArray {
        if (channelToken.size != CHANNEL_TOKEN_LENGTH) {
            throw MeikaiMifareProtocolException("NFC设备通道令牌长度异常")
        }
        // The token from channelToken is appended unchanged, so the frame ends with those six
        // bytes.
        return byteArrayOf() + channelToken
    }

    /**
     * 使用当前会话令牌构造读取设备标识命令。
     */
    fun readDeviceIdentifierCommand(token: ByteArray): ByteArray {
        validateDeviceToken(token)
        // The length is checked first, so the four token bytes always follow the 24 zero bytes.
        return byteArrayOf() + ByteArray(24) + token
    }

    /**
     * 校验NFC通道响应。
     */
    fun validateProjectionChannelResponse(response: ByteArray) {
        // Eight bytes are the least needed to read indexes 4, 5 and 7 below.
        if (response.size < 8) {
            throw MeikaiMifareProtocolException("")
        }
        // Byte 5 is a status; any nonzero value rejects the reply and appears in the message as
        // two uppercase hex digits, e.g. 10 as "0A".
        if (response[5].toUnsigned() != 0) {
            throw MeikaiMifareProtocolException(
                "" + response[5].toUnsigned().toString(16).padStart(2, '0').uppercase() + ""
            )
        }
        // The payload length is byte 4 minus one, floored at 0; e.g. byte 4 = 4 gives 3, so the
        // reply then needs at least 9 bytes.
        val payloadLength = maxOf(0, response[4].toUnsigned() - 1)
        if (payloadLength < 2 || response.size < payloadLength + 6) {
            throw MeikaiMifareProtocolException("")
        }
        // Any value other than 11 is reported in hex, e.g. 12 as "0C".
        if (response[7].toUnsigned() != PROJECTION_CHANNEL) {
            throw MeikaiMifareProtocolException(
                "" + response[7].toUnsigned().toString(16).padStart(2, '0').uppercase() + ""
            )
        }
    }

    /**
     * 根据命令类型判断是否按协议加密控制命令。
     */
    fun encodedCommand(command: ByteArray, type: MeikaiMifareCommandType): ByteArray {
        // Image, OTA and loop-check data are never encrypted, even when they are 32 bytes long.
        val rawPayload = type == MeikaiMifareCommandType.SEND_IMAGE_DATA
            || type == MeikaiMifareCommandType.SEND_OTA_DATA
            || type == MeikaiMifareCommandType.LOOP_CHECK
        return when {
            // For example, the 32 zero bytes from getQueryEncryptionCommand are encrypted, while
            // the two bytes from getCheckLinkCommand are copied; the copy means the caller's array
            // is never shared.
            command.size == CONTROL_FRAME_LENGTH && !rawPayload -> {
                MeikaiAes128.encrypt(
                    command,
                    getLegacyAuthenticationKey()
                )
            }

            else -> command.copyOf()
        }
    }

    /**
     * 根据命令类型判断是否按协议解密控制命令响应。
     */
    fun decodedResponse(response: ByteArray, type: MeikaiMifareCommandType): ByteArray {
        val rawPayload = type == MeikaiMifareCommandType.SEND_IMAGE_DATA
            || type == MeikaiMifareCommandType.SEND_OTA_DATA
            || type == MeikaiMifareCommandType.LOOP_CHECK
        return when {
            // Decryption depends on the reply's own length: a 32-byte reply of a non-raw type is
            // decrypted, whatever size the command had.
            response.size == CONTROL_FRAME_LENGTH && !rawPayload -> {
                MeikaiAes128.decrypt(
                    response,
                    getLegacyAuthenticationKey()
                )
            }

            else -> response.copyOf()
        }
    }

    /**
     * 判断NFC设备是否返回成功响应。
     */
    fun isAcceptedResponse(response: ByteArray, type: MeikaiMifareCommandType): Boolean {
        // For image data, a lone 0x90 byte counts as accepted, though the general test below needs
        // two bytes.
        if (type == MeikaiMifareCommandType.SEND_IMAGE_DATA && response.size == 1 && response[0].toUnsigned() == 0x90) {
            return true
        }
        // A 2-byte reply 0x90 0x00 passes on the prefix alone; a longer reply also passes when
        // only its byte 5 is zero.
        return startsWith(response, 0x90, 0x00) || (response.size > 5 && response[5].toUnsigned() == 0)
    }

    /**
     * 判断NFC刷新命令是否完成。
     */
    fun isRefreshCompletedResponse(response: ByteArray): Boolean {
        // Stricter than isAcceptedResponse: the reply needs both the four-byte prefix and a zero
        // byte 5.
        return response.size > 5
            && startsWith(response, 0x90, 0x00, 0x09, 0x03)
            && response[5].toUnsigned() == 0
    }

    /**
     * 由NFC随机数生成通道令牌。
     */
    fun channelToken(randomResponse: ByteArray): ByteArray {
        if (randomResponse.size != RANDOM_RESPONSE_LENGTH) {
            throw MeikaiMifareProtocolException("")
        }
        // Reversing before the big-endian fold puts the first received byte lowest: 01 02 03 04
        // gives the seed 0x04030201.
        val seedInput = randomResponse.reversedArray() + byteArrayOf()
        val seed = seedInput.fold(0L) { current, byte ->
            (current shl 8) or byte.toUnsigned().toLong()
        }
        val generatorBits = seed.toBits(48)
        var feedback = intArrayOf()
        var working = generatorBits
        val transitions = arrayOf<IntArray>()
        repeat(48) { round ->
            val state = IntArray(48)
            repeat(16) { group ->
                val bitIndex = group * 3
                val stateIndex = working[bitIndex] or (working[bitIndex + 1] shl 1) or (working[bitIndex + 2] shl 2)
                val transitionBits = transitions[0][stateIndex].toLong().toBits(3)
                state[bitIndex] = transitionBits[0]
                state[bitIndex + 1] = transitionBits[1]
                state[bitIndex + 2] = transitionBits[2]
            }
            val next = feedback[0] xor feedback[5] xor 1
            for (index in 0 until feedback.lastIndex) feedback[index] = feedback[index + 1]
            feedback[feedback.lastIndex] = next
            repeat(6) { index -> state[index] = state[index] xor feedback[index] }
            working = IntArray(48) { index ->
                when {
                    index < 16 -> state[index * 3]
                    index < 32 -> state[(index * 3) - 47]
                    else -> state[(index * 3) - 94]
                }
            }
        }
        val output = working.foldIndexed(0L) { index, current, bit ->
            current or ((bit and 1).toLong() shl index)
        }
        // Index 0 of working is the lowest bit, and the bytes come out low byte first, so bits 0
        // to 7 form byte 0 and bits 40 to 47 form byte 5.
        return ByteArray(CHANNEL_TOKEN_LENGTH) { index -> (output ushr (index * 8) and 0xFF).toByte() }
    }

    /**
     * 解析NFC设备配置响应。
     */
    fun parseConfiguration(
        response: ByteArray,
        tagIdentifier: ByteArray
    ): MeikaiMifareConfiguration {
        // Anything under 30 bytes is rejected before any field is read.
        if (response.size < MINIMUM_CONFIGURATION_LENGTH) {
            throw MeikaiMifareProtocolException("")
        }
        if (response[5].toUnsigned() != 0) {
            throw MeikaiMifareProtocolException(
                "" + response[5].toUnsigned().toString(16).uppercase().padStart(2, '0') + ""
            )
        }
        val screenType = response[4].toUnsigned()
        // The version runs from byte 6 to the first zero byte in 6..19, or over all 14 bytes when
        // there is none; a zero at index 10 gives bytes 6 to 9.
        val versionEnd = (6..19).firstOrNull { response[it].toUnsigned() == 0 } ?: 20
        val version = String(response.copyOfRange(6, versionEnd), Charsets.UTF_8)
        // Width and height are big-endian pairs, e.g. bytes 0x01 0x90 give 400.
        val rawWidth = response[21].toUnsigned() shl 8 or response[22].toUnsigned()
        val rawHeight = response[23].toUnsigned() shl 8 or response[24].toUnsigned()
        // A zero or oversized value falls back on its own, so a width of 801 becomes 240 while a
        // valid height is kept.
        val width = if (rawWidth in 1..800) rawWidth else 240
        val height = if (rawHeight in 1..1600) rawHeight else 416
        // Byte 20 holds two nibbles: 0x13 gives 1 in the high nibble and colour depth 3.
        val colorFlags = response[20].toUnsigned()
        val supportsYellow = (colorFlags ushr 4) and 0x0F
        val colorDepth = colorFlags and 0x0F
        // Depths above 4 throw here, so colorDictionary's empty fallback is never reached from
        // this method.
        if (colorDepth !in 0..4) {
            throw MeikaiMifareProtocolException(
                "" + colorDepth + ""
            )
        }
        val deviceOptions = response[25].toUnsigned()
        val hasSpecialColor = (deviceOptions and 0x03) != 0
        val phyFrequency = (deviceOptions ushr 4) and 0x03
        val hasPhyFrequency = phyFrequency == 3 || (phyFrequency == 0 && hasSpecialColor)
        var hasDualPartition = hasPhyFrequency
        var hasSingleDisplayRefresh = true
        if (screenType == 2) {
            when ((deviceOptions ushr 2) and 0x03) {
                0 -> {
                    hasDualPartition = false
                    hasSingleDisplayRefresh = false
                }

                1 -> {
                    hasDualPartition = true
                    hasSingleDisplayRefresh = false
                }

                2 -> {
                    hasDualPartition = false
                    hasSingleDisplayRefresh = true
                }

                else -> {
                    hasDualPartition = true
                    hasSingleDisplayRefresh = true
                }
            }
        }
        // The colour depth gives both the screen type (colour count) and the packing: depth 0 is
        // 1 bit, 1 two planes, 2 two bits, 3 four bits and 4 three bits. Fields the reply does not
        // carry take the defaults of MeikaiMifareConfiguration.fromFields.
        return MeikaiMifareConfiguration(
            screenType = colorDepth,
            combineType = colorDepth,
            scanType = 0,
            colorDictionaryJson = colorDictionary(colorDepth, width, height).asJson(),
            flipHorizontal = false,
            flipVertical = false,
            screenWidth = width,
            screenHeight = height,
            supportCompress = false,
            batchNumber = 0,
            manufacturerNumber = 0,
            uuid = tagIdentifier.joinToString("") { byte -> "".format(byte.toUnsigned()) },
            firmwareVersion = version,
            ratio = 0,
            comboType = 0,
            packetPerType = 0,
            protocolVersion = 0
        )
    }

    fun getLegacyAuthenticationKey(): ByteArray = byteArrayOf()

    private fun validateDeviceToken(token: ByteArray) {
        if (token.size != DEVICE_TOKEN_LENGTH) {
            throw MeikaiMifareProtocolException("NFC会话令牌长度异常")
        }
    }

    /**
     * Each colour depth gets a map from three-character bit codes to values. For depths 0 and 1,
     * the 200 by 200 branches must stay above the plain ones, because when takes the first branch
     * that matches.
     */
    private fun colorDictionary(type: Int, width: Int, height: Int): Map<String, String> =
        when (type) {
            0 if width == 200 && height == 200 -> linkedMapOf(
                "000" to "0",
                "001" to "2"
            )

            0 -> linkedMapOf(
                "000" to "0",
                "001" to "1"
            )

            1 if width == 200 && height == 200 -> linkedMapOf(
                "000" to "0",
                "001" to "2",
                "010" to "0"
            )

            1 -> linkedMapOf(
                "000" to "2",
                "001" to "1",
                "010" to "0"
            )

            2 -> linkedMapOf(
                "000" to "0",
                "001" to "1",
                "010" to "3",
                "011" to "2"
            )

            3 -> linkedMapOf(
                "000" to "0",
                "001" to "1",
                "010" to "3",
                "011" to "2",
                "100" to "6",
                "101" to "5"
            )

            4 -> linkedMapOf(
                "000" to "0",
                "001" to "1",
                "010" to "4",
                "011" to "5",
                "100" to "2",
                "101" to "3",
                "110" to "6"
            )

            else -> emptyMap()
        }

    /**
     * Entries are sorted by key and written without escaping, which the fixed digit strings allow;
     * depth 0 on a 240 by 416 screen gives {"000":"0","001":"1"}.
     */
    private fun Map<String, String>.asJson(): String =
        entries.sortedBy { it.key }.joinToString(separator = ",", prefix = "{", postfix = "}") { entry ->
            "\"${entry.key}\":\"${entry.value}\""
        }

    /**
     * Bit 0 lands at index 0: 6.toBits(3) is [0, 1, 1].
     */
    private fun Long.toBits(count: Int): IntArray = IntArray(count) { index -> ((this ushr index) and 1L).toInt() }

    /**
     * A buffer shorter than the prefix returns false without being indexed, and bytes compare as
     * unsigned, so 0x90 matches byte -112.
     */
    private fun startsWith(bytes: ByteArray, vararg prefix: Int): Boolean {
        if (bytes.size < prefix.size) return false
        return prefix.indices.all { index -> bytes[index].toUnsigned() == prefix[index] }
    }

    /**
     * Masks off the sign, so byte -112 reads as 144.
     */
    private fun Byte.toUnsigned(): Int = toInt() and 0xFF
}
