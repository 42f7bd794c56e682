package com.android.inkako

/** Severity of an NFC debug log entry. */
internal enum class NfcDebugLevel {
    /** Informational line. */
    Info,

    /** Success line. */
    Success,

    /** Warning line. */
    Warn,

    /** Error line. */
    Error,
}
