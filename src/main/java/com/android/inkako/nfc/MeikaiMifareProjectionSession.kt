/*
 * Runs a three-stage NFC exchange with one bound tag: authenticate and validate a channel, send an
 * image as numbered packets, then poll until the device reports a refresh result. Each call to
 * advance runs the stage held in state against the transport it is given. It returns an action
 * saying to wait for the tag to be rediscovered, that the session completed, or that it was
 * cancelled. A tag lost during authentication or refresh polling leaves the session in a resumable
 * stage, while a cancel request becomes Cancelled and any other exception marks it FAILED and is
 * rethrown.
 */
package com.android.inkako.nfc

import android.nfc.TagLostException
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/**
 * The polling delay goes through waitMillis, which defaults to Thread.sleep, so the wait can be
 * replaced without changing the refresh loop.
 */
internal class MeikaiMifareProjectionSession(
    private val plan: MeikaiMifareTransferPlan,
    private val onProgress: (MeikaiMifareProjectionProgress) -> Unit = {},
    private val log: (String) -> Unit = {},
    private val waitMillis: (Long) -> Unit = { Thread.sleep(it) }
) {
    // Only this class writes state; it is volatile so another thread reading it or isFinished sees
    // the latest stage.
    @Volatile
    var state = State.READY
        private set

    // This is set only where advance moves to FAILED, and checkTerminalState attaches it as the
    // cause for later calls.
    @Volatile
    var failure: Throwable? = null
        private set

    val isFinished: Boolean
        get() = state == State.COMPLETED || state == State.CANCELLED || state == State.FAILED

    // This is atomic so cancel can be called from any thread without taking the advance lock;
    // nothing clears it once set.
    private val cancellationRequested = AtomicBoolean(false)
    // This holds the last clamped percentage, reused by the Cancelled and AwaitingReconnect
    // actions and by the authentication progress report.
    private var currentPercentage = 0
    // The count carries across reconnects and is used only in the refresh poll log line.
    private var refreshPollCount = 0

    // A transceive already in flight is not interrupted; the flag takes effect at the next
    // checkCancelled or at the start of advance.
    fun cancel() {
        cancellationRequested.set(true)
    }

    // This is synchronized so only one stage runs at a time. Cancellation is checked before the
    // terminal check, so a request made after completion still returns Cancelled and sets state to
    // CANCELLED.
    @Synchronized
    fun advance(transport: MeikaiNfcTagTransport): MeikaiMifareProjectionAction {
        cancelledAction()?.let { return it }
        checkTerminalState()
        return try {
            // The identifier is checked on every call, so a different tag presented after a
            // reconnect fails the session.
            validateTagIdentifier(transport.tagIdentifier)
            when (state) {
                State.READY -> startAndValidateChannel(transport)
                State.AWAITING_PROJECTION_RECONNECT -> transferImage(transport)
                State.AWAITING_REFRESH_RECONNECT -> refreshScreen(transport)
                // This branch is not reached, because checkTerminalState has already thrown for
                // these states.
                State.COMPLETED, State.CANCELLED, State.FAILED -> error("unreachable")
            }
        } catch (error: Exception) {
            // Catching the exception clears nothing, but the interrupt flag is restored so a sleep
            // interrupted in waitMillis stays visible to the caller.
            if (error is InterruptedException) Thread.currentThread().interrupt()
            // Any exception raised while cancellation is requested, including transport errors, is
            // reported as Cancelled rather than failure.
            if (error is ProjectionCancelledException || cancellationRequested.get()) {
                state = State.CANCELLED
                MeikaiMifareProjectionAction.Cancelled(percentage = currentPercentage)
            } else {
                state = State.FAILED
                failure = error
                throw error
            }
        }
    }

    private fun startAndValidateChannel(
        transport: MeikaiNfcTagTransport
    ): MeikaiMifareProjectionAction {
        // If the tag is lost here, state stays READY and the next advance repeats authentication
        // from the start.
        val authentication = authenticateOrAwaitReconnect(
            transport = transport,
            reconnectState = State.READY,
            message = "连接中断，请保持设备贴近后重试"
        ) ?: return reconnectAction("连接中断，请保持设备贴近后重试")

        report(0, 0, "正在校验设备通道")
        val response = exchange(
            transport = transport,
            command = MeikaiMifareProtocol.readDeviceIdentifierCommand(
                authentication.deviceToken
            ),
            type = MeikaiMifareCommandType.READ_DEVICE_ID,
            encryptIfNeeded = true
        )
        val decoded = MeikaiMifareProtocol.decodedResponse(
            response,
            MeikaiMifareCommandType.READ_DEVICE_ID
        )
        MeikaiMifareProtocol.validateProjectionChannelResponse(decoded)

        // A tag loss after authentication in this stage is not caught and fails the session; only
        // authentication and refresh polling turn tag loss into a reconnect.
        state = State.AWAITING_PROJECTION_RECONNECT
        log("NFC projection channel validated; waiting for tag re-discovery")
        return reconnectAction("设备已就绪，请保持贴近以继续投屏")
    }

    private fun transferImage(transport: MeikaiNfcTagTransport): MeikaiMifareProjectionAction {
        val authentication = authenticateOrAwaitReconnect(
            transport = transport,
            reconnectState = State.AWAITING_PROJECTION_RECONNECT,
            message = "请保持设备贴近，正在继续投屏"
        ) ?: return reconnectAction("请保持设备贴近，正在继续投屏")

        val projectionResponse = decodedExchange(
            transport = transport,
            command = plan.projectionCommand(authentication.deviceToken),
            type = MeikaiMifareCommandType.PROJECTION,
            encryptIfNeeded = true
        )
        requireAccepted(
            projectionResponse,
            MeikaiMifareCommandType.PROJECTION,
            "进入投屏"
        )

        report(0, 0, "正在准备图像传输")
        val prepareResponse = decodedExchange(
            transport = transport,
            command = plan.prepareCommand,
            type = MeikaiMifareCommandType.PROJECTION_PREPARE,
            encryptIfNeeded = true
        )
        requireAccepted(
            prepareResponse,
            MeikaiMifareCommandType.PROJECTION_PREPARE,
            "准备投屏"
        )

        // Packet indices are 1-based; the prepare response may name the first one, otherwise
        // sending starts at 1.
        var expectedIndex = nextPacketIndex(prepareResponse, fallback = 1)
        // For example, with 3 packets and every response index 0, packets 1, 2 and 3 are sent,
        // then index 4 ends the loop.
        while (expectedIndex <= plan.packetCount) {
            checkCancelled()
            if (expectedIndex < 1) throw invalidTransferIndex()

            val packet = plan.packets[expectedIndex - 1]
            val response = exchange(
                transport = transport,
                command = packet.command,
                type = MeikaiMifareCommandType.SEND_IMAGE_DATA,
                encryptIfNeeded = true
            )
            requireAccepted(
                response,
                MeikaiMifareCommandType.SEND_IMAGE_DATA,
                "发送数据"
            )

            val completed = expectedIndex.coerceAtMost(plan.packetCount)
            // For example, 3 of 8 packets gives 37.5, which rounds to 38.
            val percentage = transferPercentage(
                completed = completed,
                total = plan.packetCount
            )
            report(
                percentage = percentage,
                completedPackets = completed,
                message = "正在发送数据 $percentage%"
            )

            val nextIndex = nextPacketIndex(
                response = response,
                fallback = expectedIndex + 1
            )
            // The device may jump ahead or past the end, but naming the same or an earlier
            // in-range index fails. At packet 5 of 10, a reply of 5 throws, 8 skips packets 6 and
            // 7, and 11 ends the transfer.
            if (nextIndex <= expectedIndex && nextIndex <= plan.packetCount) {
                throw invalidTransferIndex()
            }
            expectedIndex = nextIndex
        }

        report(100, plan.packetCount, "数据已发送，正在刷新屏幕")
        // State advances before returning, so the next advance, after rediscovery, goes to
        // refreshScreen.
        state = State.AWAITING_REFRESH_RECONNECT
        log("NFC image transfer completed; waiting for refresh tag re-discovery")
        return reconnectAction("数据已发送，请保持设备贴近以刷新屏幕")
    }

    private fun refreshScreen(transport: MeikaiNfcTagTransport): MeikaiMifareProjectionAction {
        val authentication = authenticateOrAwaitReconnect(
            transport = transport,
            reconnectState = State.AWAITING_REFRESH_RECONNECT,
            message = "请保持设备贴近，正在确认屏幕刷新"
        ) ?: return reconnectAction("请保持设备贴近，正在确认屏幕刷新")

        report(100, plan.packetCount, "正在确认屏幕刷新")
        // The loop ends only on the completion prefix, an empty response, tag loss, cancellation
        // or another exception.
        while (true) {
            checkCancelled()
            refreshPollCount += 1
            val response = try {
                // This command is sent unencrypted and built from the token of this connection's
                // authentication.
                exchange(
                    transport = transport,
                    command = plan.refreshStatusCommand(authentication.deviceToken),
                    type = MeikaiMifareCommandType.LOOP_CHECK,
                    encryptIfNeeded = false
                )
            } catch (error: IOException) {
                // State is already AWAITING_REFRESH_RECONNECT, so after rediscovery the next
                // advance authenticates again and resumes polling.
                if (!isTagConnectionLost(error)) throw error
                log("NFC refresh poll lost tag; waiting for re-discovery")
                return reconnectAction("请保持设备贴近，正在确认屏幕刷新")
            }

            log("NFC refresh poll #$refreshPollCount: ${toHexForLog(response)}")
            when {
                // A response with this prefix is final: isRefreshCompletedResponse decides between
                // success and a rejection that fails the session.
                startsWith(response, 0x90, 0x00, 0x09, 0x03) -> {
                    if (!MeikaiMifareProtocol.isRefreshCompletedResponse(response)) {
                        throw rejected("刷新结果")
                    }
                    report(100, plan.packetCount, "屏幕刷新成功")
                    state = State.COMPLETED
                    return MeikaiMifareProjectionAction.Completed()
                }
                // An empty response is handled like tag loss; any other response waits
                // REFRESH_POLL_INTERVAL_MILLIS and polls again.
                response.isEmpty() -> return reconnectAction("请保持设备贴近，正在确认屏幕刷新")
                else -> waitMillis(REFRESH_POLL_INTERVAL_MILLIS)
            }
        }
    }

    // This sends five commands in fixed order: random number, secret verify with a key derived
    // from it, change channel, query encryption and get token. Only the last is encrypted and
    // decoded. On tag loss it sets reconnectState and returns null.
    private fun authenticateOrAwaitReconnect(
        transport: MeikaiNfcTagTransport,
        reconnectState: State,
        message: String
    ): Authentication? {
        // The packet count is reported as full only once the percentage has reached 100, that is,
        // after the transfer.
        report(
            currentPercentage,
            if (currentPercentage == 100) plan.packetCount else 0,
            if (reconnectState == State.AWAITING_REFRESH_RECONNECT) {
                "正在确认图像并刷新屏幕"
            } else {
                "正在认证设备"
            }
        )

        return try {
            val randomResponse = exchange(
                transport = transport,
                command = MeikaiMifareProtocol.getRandomNumberCommand(),
                type = MeikaiMifareCommandType.RANDOM_NUMBER,
                encryptIfNeeded = false
            )
            val channelKey = MeikaiMifareProtocol.channelToken(randomResponse)
            // The responses to verify, change channel and query encryption are discarded; only an
            // exception from exchange stops the sequence.
            exchange(
                transport = transport,
                command = MeikaiMifareProtocol.secretVerifyCommand(channelKey),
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

            val tokenResponse = decodedExchange(
                transport = transport,
                command = MeikaiMifareProtocol.getGetTokenCommand(),
                type = MeikaiMifareCommandType.GET_TOKEN,
                encryptIfNeeded = true
            )
            MeikaiMifareProtocol.parseConfiguration(tokenResponse, transport.tagIdentifier)
            // A decoded token response shorter than four bytes fails; for a 10-byte response the
            // token is bytes 6 to 9.
            if (tokenResponse.size < DEVICE_TOKEN_LENGTH) {
                throw MeikaiMifareProjectionException("设备会话响应异常")
            }
            // The device token is carried in the trailing bytes of the token response
            Authentication(
                deviceToken = tokenResponse.takeLast(DEVICE_TOKEN_LENGTH).toByteArray()
            )
        } catch (error: IOException) {
            // Other I/O errors propagate to advance, which marks the session FAILED.
            if (!isTagConnectionLost(error)) throw error
            state = reconnectState
            log("NFC authentication lost tag; awaiting re-discovery: $message")
            null
        }
    }

    // This sends like exchange, then decodes the raw response for the given command type.
    private fun decodedExchange(
        transport: MeikaiNfcTagTransport,
        command: ByteArray,
        type: MeikaiMifareCommandType,
        encryptIfNeeded: Boolean
    ): ByteArray {
        val response = exchange(transport, command, type, encryptIfNeeded)
        return MeikaiMifareProtocol.decodedResponse(response, type)
    }

    // This makes up to TRANSCEIVE_RETRY_COUNT + 1 (three) attempts, checking cancellation before
    // encoding and before each attempt. Tag loss is rethrown at once so callers can turn it into a
    // reconnect; other I/O errors are retried, and the last one is thrown.
    private fun exchange(
        transport: MeikaiNfcTagTransport,
        command: ByteArray,
        type: MeikaiMifareCommandType,
        encryptIfNeeded: Boolean
    ): ByteArray {
        checkCancelled()
        val outgoing = if (encryptIfNeeded) {
            MeikaiMifareProtocol.encodedCommand(command, type)
        } else {
            // The copy means the transport never receives the caller's array.
            command.copyOf()
        }
        var lastError: IOException? = null
        repeat(TRANSCEIVE_RETRY_COUNT + 1) { attempt ->
            checkCancelled()
            try {
                log("NFC raw -> type=${type.code}, bytes=${outgoing.size}, tech=${transport.technology}")
                val response = transport.transceive(outgoing)
                log("NFC raw <- type=${type.code}, bytes=${response.size}")
                return response
            } catch (error: IOException) {
                if (isTagConnectionLost(error)) throw error
                lastError = error
                if (attempt < TRANSCEIVE_RETRY_COUNT) {
                    log("NFC raw type=${type.code} retry ${attempt + 1}/$TRANSCEIVE_RETRY_COUNT")
                }
            }
        }
        throw lastError ?: MeikaiMifareProjectionException("NFC 通信失败")
    }

    private fun requireAccepted(
        response: ByteArray,
        type: MeikaiMifareCommandType,
        phase: String
    ) {
        // Acceptance is decided by the protocol for each command type, and a rejection is logged
        // with the raw bytes before failing.
        if (!MeikaiMifareProtocol.isAcceptedResponse(response, type)) {
            log("NFC request rejected during $phase: ${toHexForLog(response)}")
            throw rejected(phase)
        }
    }

    // The identifier becomes uppercase hex, compared ignoring case; for example, bytes 0x04, 0xA1
    // give "04A1", which matches "04a1".
    private fun validateTagIdentifier(identifier: ByteArray) {
        val bound = toIdentifierString(identifier)
            .equals(plan.expectedTagIdentifier, ignoreCase = true)
        if (!bound) {
            throw MeikaiMifareProjectionException("当前设备与已绑定设备不一致")
        }
    }

    // FAILED rethrows with the stored failure as the cause, so callers can see why the session
    // ended.
    private fun checkTerminalState() {
        when (state) {
            State.COMPLETED -> error("投屏已完成")
            State.CANCELLED -> error("投屏已取消")
            State.FAILED -> throw IllegalStateException("投屏会话已结束", failure)
            else -> Unit
        }
    }

    // The state is set to CANCELLED before returning, so isFinished becomes true.
    private fun cancelledAction(): MeikaiMifareProjectionAction.Cancelled? {
        if (!cancellationRequested.get()) return null
        state = State.CANCELLED
        return MeikaiMifareProjectionAction.Cancelled(percentage = currentPercentage)
    }

    private fun checkCancelled() {
        if (cancellationRequested.get()) throw ProjectionCancelledException()
    }

    private fun reconnectAction(message: String): MeikaiMifareProjectionAction.AwaitingReconnect {
        return MeikaiMifareProjectionAction.AwaitingReconnect(
            message = message,
            percentage = currentPercentage
        )
    }

    // Both values are clamped before being published; for example, report(120, -1, ...) publishes
    // 100 and 0, and 100 is stored as currentPercentage.
    private fun report(
        percentage: Int,
        completedPackets: Int,
        message: String
    ) {
        currentPercentage = percentage.coerceIn(0, 100)
        onProgress(
            MeikaiMifareProjectionProgress(
                percentage = currentPercentage,
                completedPackets = completedPackets.coerceIn(0, plan.packetCount),
                totalPackets = plan.packetCount,
                message = message
            )
        )
    }

    // Bytes 6..7 hold the next packet index requested by the device (big-endian); 0 means use the fallback
    private fun nextPacketIndex(response: ByteArray, fallback: Int): Int {
        // For example, bytes 6 and 7 of 0x01, 0x02 give 258.
        if (response.size < 8) return fallback
        val responseIndex = (getUnsigned(response[6]) shl 8) or getUnsigned(response[7])
        return responseIndex.takeIf { it != 0 } ?: fallback
    }

    private fun transferPercentage(completed: Int, total: Int): Int {
        // A plan with no packets reports 0 instead of dividing by zero.
        if (total <= 0) return 0
        return ((completed.coerceIn(0, total).toDouble() / total) * 100.0).roundToInt()
    }

    private fun rejected(phase: String): MeikaiMifareProjectionException {
        return MeikaiMifareProjectionException("设备在${phase}阶段拒绝请求")
    }

    private fun invalidTransferIndex(): MeikaiMifareProjectionException {
        return MeikaiMifareProjectionException("设备返回了无效的传输序号")
    }

    // Tag loss is recognised either by exception type or by that phrase in the message, ignoring
    // case.
    private fun isTagConnectionLost(error: IOException): Boolean {
        return error is TagLostException ||
            error.message.orEmpty().lowercase().contains("tag connection lost")
    }

    // Bytes are compared as unsigned values, so the prefix is written as ints from 0 to 255; an
    // array shorter than the prefix never matches.
    private fun startsWith(bytes: ByteArray, vararg prefix: Int): Boolean {
        if (bytes.size < prefix.size) return false
        return prefix.indices.all { index -> getUnsigned(bytes[index]) == prefix[index] }
    }

    private fun toIdentifierString(bytes: ByteArray): String {
        // Each byte becomes two uppercase hex digits, high nibble first.
        return buildString(bytes.size * 2) {
            bytes.forEach { byte ->
                val value = getUnsigned(byte)
                append(HEX_DIGITS[value ushr 4])
                append(HEX_DIGITS[value and 0x0f])
            }
        }
    }

    private fun toHexForLog(bytes: ByteArray): String {
        return if (bytes.isEmpty()) "<empty>" else toIdentifierString(bytes)
    }

    // Masking turns a signed byte into 0..255; for example, -1 becomes 255.
    private fun getUnsigned(byte: Byte) = byte.toInt() and 0xff

    // The token is obtained anew in each stage call and is not kept between advance calls.
    private data class Authentication(
        val deviceToken: ByteArray
    )

    // This is thrown only by checkCancelled, and advance maps it to a Cancelled action instead of
    // a failure.
    private class ProjectionCancelledException : RuntimeException()

    // advance dispatches on the first three, which are resumable stages; the last three are
    // terminal and make isFinished true.
    enum class State {
        READY,
        AWAITING_PROJECTION_RECONNECT,
        AWAITING_REFRESH_RECONNECT,
        COMPLETED,
        CANCELLED,
        FAILED
    }

    private companion object {
        /**
         * This is the number of trailing token-response bytes taken as the device token.
         */
        const val DEVICE_TOKEN_LENGTH = 4
        /**
         * This counts retries after the first attempt, so exchange makes three attempts in all.
         */
        const val TRANSCEIVE_RETRY_COUNT = 2
        const val REFRESH_POLL_INTERVAL_MILLIS = 500L
        const val HEX_DIGITS = "0123456789ABCDEF"
    }
}
