package com.android.inkako

import android.nfc.tech.IsoDep
import com.android.inkako.nfc.JiaxianNfcProtocol.hexToBytes

internal data class ApduResult(
    val data: ByteArray,
    val sw1: Int,
    val sw2: Int,
    val raw: ByteArray,
) {
    val statusHex: String get() = "%02X%02X".format(sw1, sw2)
    val dataHex: String get() = data.toHexString()
    /**
     * Only status word 9000 counts as success; every other pair fails.
     */
    val isSuccess: Boolean get() = sw1 == 0x90 && sw2 == 0x00
}

/**
 * Sends one APDU given as hex; blanks and separators are dropped first. IOException from the tag
 * is passed on unchanged, so callers can keep the operation pending and retry.
 */
internal fun transceiveApdu(isoDep: IsoDep, command: String): ApduResult =
    transceiveApdu(isoDep, hexToBytes(normalizeHex(command)))

/**
 * Splits the reply into data and the trailing status word SW1 SW2. A reply shorter than two bytes
 * has no status word: it is kept as data with status 0000, which never counts as success.
 */
internal fun transceiveApdu(isoDep: IsoDep, command: ByteArray): ApduResult {
    val raw = isoDep.transceive(command)
    if (raw.size < 2) return ApduResult(data = raw.copyOf(), sw1 = 0, sw2 = 0, raw = raw)
    return ApduResult(
        data = raw.copyOfRange(0, raw.size - 2),
        sw1 = raw[raw.size - 2].toInt() and 0xFF,
        sw2 = raw[raw.size - 1].toInt() and 0xFF,
        raw = raw,
    )
}
