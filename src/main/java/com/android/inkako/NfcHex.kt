package com.android.inkako

/**
 * Uppercase hex without blanks, separators (":", "-", ",") or "0x" prefixes, so "90 00" and
 * "0x90:0x00" both become "9000". Other characters are kept, so invalid input still fails when it
 * is turned into bytes.
 */
internal fun normalizeHex(value: String): String =
    value.replace("0x", "").replace("0X", "")
        .filterNot { it.isWhitespace() || it == ':' || it == '-' || it == ',' }
        .uppercase()

/**
 * Shortens long hex for logs and the UI: the first 48 characters, then the total byte count.
 */
internal fun String.previewHex(): String =
    if (length <= 48) this else "${take(48)}…(${length / 2} bytes)"
