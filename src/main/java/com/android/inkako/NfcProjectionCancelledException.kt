/*
 * Signals that an NFC projection was cancelled, as an IOException subtype.
 */
package com.android.inkako

import java.io.IOException

class NfcProjectionCancelledException : IOException("NFC projection cancelled")
