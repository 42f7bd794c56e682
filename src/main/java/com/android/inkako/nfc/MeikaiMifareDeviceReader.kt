/*
 * Runs a fixed NFC handshake with a tag through a MeikaiNfcTagTransport and turns the last reply
 * into a MeikaiMifareConfiguration. readConfiguration sends five commands in a set order through
 * exchange: a random-number request, secret verification, channel change, encryption query, and a
 * token request. The reply to the first command feeds the token used by the second. Only the last
 * command passes through the protocol encoding, and only its reply is decoded, parsed with the tag
 * identifier and returned with a copy of the decoded bytes.
 */
package com.android.inkako.nfc

class MeikaiMifareDeviceReader(
    private val log: (String) -> Unit = {}
) {
    fun readConfiguration(
        transport: MeikaiNfcTagTransport,
        onStatus: (String) -> Unit = {}
    ): Result {
        onStatus("正在读取 NFC 设备信息")

        val random = exchange(
            transport = transport,
            command = MeikaiMifareProtocol.getRandomNumberCommand(),
            type = MeikaiMifareCommandType.RANDOM_NUMBER,
            encryptIfNeeded = false
        )
        // The verification token is derived from the reply to the random-number request, so that
        // request must go first.
        val token = MeikaiMifareProtocol.channelToken(random)
        exchange(
            transport = transport,
            command = MeikaiMifareProtocol.secretVerifyCommand(token),
            type = MeikaiMifareCommandType.SECRET_VERIFY,
            encryptIfNeeded = false
        )
        exchange(
            transport = transport,
            command = MeikaiMifareProtocol.getChangeChannelCommand(),
            type = MeikaiMifareCommandType.CHANGE_CHANNEL,
            encryptIfNeeded = false
        )
        exchange(
            transport = transport,
            command = MeikaiMifareProtocol.getQueryEncryptionCommand(),
            type = MeikaiMifareCommandType.QUERY_ENCRYPTION,
            encryptIfNeeded = false
        )
        // Unlike the earlier steps, this command is encoded before sending, and its reply is the
        // only one decoded and parsed.
        val response = exchange(
            transport = transport,
            command = MeikaiMifareProtocol.getGetTokenCommand(),
            type = MeikaiMifareCommandType.GET_TOKEN,
            encryptIfNeeded = true
        )

        val decoded = MeikaiMifareProtocol.decodedResponse(response, MeikaiMifareCommandType.GET_TOKEN)
        val configuration = MeikaiMifareProtocol.parseConfiguration(decoded, transport.tagIdentifier)
        onStatus("NFC 设备信息读取完成")
        return Result(
            configuration = configuration,
            rawConfigurationResponse = decoded.copyOf()
        )
    }

    // Sends one command and returns the raw reply unchanged. Only the type code, the byte counts
    // and the transport technology are logged, never the bytes themselves.
    private fun exchange(
        transport: MeikaiNfcTagTransport,
        command: ByteArray,
        type: MeikaiMifareCommandType,
        encryptIfNeeded: Boolean
    ): ByteArray {
        val payload = if (encryptIfNeeded) {
            MeikaiMifareProtocol.encodedCommand(command, type)
        } else {
            command.copyOf()
        }
        log("NFC raw -> type=${type.code}, bytes=${payload.size}, tech=${transport.technology}")
        val response = transport.transceive(payload)
        log("NFC raw <- type=${type.code}, bytes=${response.size}")
        return response
    }

    data class Result(
        val configuration: MeikaiMifareConfiguration,
        val rawConfigurationResponse: ByteArray
    )
}
