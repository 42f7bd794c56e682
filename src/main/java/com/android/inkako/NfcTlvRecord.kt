/*
 * Pairs a tag with its raw bytes, offering them as hex text.
 */
package com.android.inkako

internal data class NfcTlvRecord(
    val tag: String,
    val value: ByteArray,
) {
    val hexValue: String get() = value.toHexString()
}
