/*
 * Maps a printer's paper-status reply to an action, depending on whether only a check was
 * requested or a print is under way.
 */
package com.android.inkako.bluetooth

import java.util.Locale

object ThermalPrinterPaperCheckPolicy {
    fun actionFor(
        paperCheckOnly: Boolean,
        response: String,
    ): ThermalPrinterPaperAction? {
        // Trims and upper-cases with Locale.ROOT, so " yes" matches; any other reply, including an
        // empty one, yields null.
        return when (response.trim().uppercase(Locale.ROOT)) {
            "YES" -> if (paperCheckOnly) {
                ThermalPrinterPaperAction.COMPLETE_READY
            } else {
                ThermalPrinterPaperAction.CONTINUE_PRINT
            }

            "NO" -> if (paperCheckOnly) {
                ThermalPrinterPaperAction.COMPLETE_OUT_OF_PAPER
            } else {
                ThermalPrinterPaperAction.FAIL_PRINT_OUT_OF_PAPER
            }

            else -> null
        }
    }
}
