/*
 * Outcomes of a thermal printer paper check, for check-only and print flows.
 */
package com.android.inkako.bluetooth

enum class ThermalPrinterPaperAction {
    COMPLETE_READY,
    COMPLETE_OUT_OF_PAPER,
    CONTINUE_PRINT,
    FAIL_PRINT_OUT_OF_PAPER,
}
