/*
 * Opens an Android NFC tag as a MeikaiNfcTagTransport, trying MifareUltralight first and falling
 * back to NfcA when that technology is absent or fails to connect. Both transports extend
 * BaseTransport, which validates each command and hands a copy to the technology-specific
 * exchange. Connection failures surface as IOException, with the Ultralight error kept as cause or
 * suppressed exception.
 */
package com.android.inkako.nfc

import android.nfc.Tag
import android.nfc.tech.MifareUltralight
import android.nfc.tech.NfcA
import java.io.IOException

class MeikaiNfcTagTransportFactory(
    private val timeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
) {
    init {
        // A zero or negative timeout is rejected at construction, before any tag is touched.
        require(timeoutMillis > 0) { "NFC timeout must be positive" }
    }

    @Throws(IOException::class)
    fun connect(tag: Tag): MeikaiNfcTagTransport {
        var ultralightFailure: Exception? = null
        MifareUltralight.get(tag)?.let { ultralight ->
            try {
                ultralight.timeout = timeoutMillis
                ultralight.connect()
                // Because let is inline, this return leaves connect directly.
                return UltralightTransport(tag.id, ultralight)
            } catch (exception: Exception) {
                // Kept so the NFC-A path can report why Ultralight was skipped; errors from close
                // are discarded.
                ultralightFailure = exception
                runCatching { ultralight.close() }
            }
        }

        // When NfcA is unavailable too, the Ultralight error, if any, becomes the cause.
        val nfcA = NfcA.get(tag) ?: throw IOException("当前标签不支持 NFC-A 通信", ultralightFailure)
        try {
            nfcA.timeout = timeoutMillis
            nfcA.connect()
            return NfcATransport(tag.id, nfcA)
        } catch (exception: Exception) {
            runCatching { nfcA.close() }
            throw IOException("无法建立 NFC 设备通信", exception).apply {
                // The earlier Ultralight failure is attached as suppressed, so neither attempt's
                // error is lost.
                ultralightFailure?.let { addSuppressed(it) }
            }
        }
    }

    private abstract class BaseTransport(
        identifier: ByteArray,
        final override val technology: MeikaiNfcTagTransport.Technology,
    ) : MeikaiNfcTagTransport {
        /**
         * Copied on construction and again on every read, so callers cannot alter the stored ID.
         */
        private val identifierSnapshot = identifier.copyOf()
        final override val tagIdentifier: ByteArray get() = identifierSnapshot.copyOf()

        @Throws(IOException::class)
        final override fun transceive(command: ByteArray): ByteArray {
            if (!isConnected) throw IOException("NFC 设备连接已断开")
            if (command.isEmpty()) throw IOException("NFC 设备命令为空")
            val limit = maxTransceiveLength
            // A limit of 0 or less skips the length check.
            if (limit > 0 && command.size > limit) throw IOException("NFC 设备命令长度超出手机支持范围")
            // A copy is exchanged, so the caller's array itself is never handed on.
            return exchange(command.copyOf())
        }

        @Throws(IOException::class)
        protected abstract fun exchange(command: ByteArray): ByteArray
    }

    private class UltralightTransport(
        identifier: ByteArray,
        private val technologyHandle: MifareUltralight,
    ) : BaseTransport(identifier, MeikaiNfcTagTransport.Technology.MIFARE_ULTRALIGHT) {
        override val maxTransceiveLength: Int get() = technologyHandle.maxTransceiveLength
        override val isConnected: Boolean get() = technologyHandle.isConnected
        override fun exchange(command: ByteArray): ByteArray = technologyHandle.transceive(command)
        override fun close() = technologyHandle.close()
    }

    private class NfcATransport(
        identifier: ByteArray,
        private val technologyHandle: NfcA,
    ) : BaseTransport(identifier, MeikaiNfcTagTransport.Technology.NFC_A) {
        override val maxTransceiveLength: Int get() = technologyHandle.maxTransceiveLength
        override val isConnected: Boolean get() = technologyHandle.isConnected
        override fun exchange(command: ByteArray): ByteArray = technologyHandle.transceive(command)
        override fun close() = technologyHandle.close()
    }

    companion object {
        /**
         * Used when no timeout is given: ten seconds.
         */
        const val DEFAULT_TIMEOUT_MILLIS = 10_000
    }
}
