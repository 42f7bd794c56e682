/*
 * Signals a failed NFC projection as an IOException, optionally carrying its underlying cause.
 */
package com.android.inkako.nfc

import java.io.IOException

class MeikaiMifareProjectionException(
    message: String,
    cause: Throwable? = null
) : IOException(
    message,
    cause
)
