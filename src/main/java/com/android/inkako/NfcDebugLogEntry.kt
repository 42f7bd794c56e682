package com.android.inkako

/** One entry in the NFC debug log. */
internal data class NfcDebugLogEntry(
    /** Wall-clock time of the entry. */
    val timestampMillis: Long = System.currentTimeMillis(),
    /** Severity of the entry. */
    val level: NfcDebugLevel,
    /** Log text. */
    val message: String,
)
