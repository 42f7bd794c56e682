/*
 * Defines a closeable connection to an NFC tag that exposes its technology, identifier, transceive
 * limit and link state, and sends raw commands.
 */
package com.android.inkako.nfc

import java.io.Closeable
import java.io.IOException

interface MeikaiNfcTagTransport : Closeable {
    enum class Technology { MIFARE_ULTRALIGHT, NFC_A }

    val technology: Technology
    val tagIdentifier: ByteArray
    val maxTransceiveLength: Int
    val isConnected: Boolean

    @Throws(IOException::class)
    fun transceive(command: ByteArray): ByteArray
}
