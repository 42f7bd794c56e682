/*
 * Screen states for an NFC scan: idle, or waiting, reading, done or failed with a message. A
 * failure shows the placement hint unless told not to.
 */
package com.android.inkako

sealed interface NfcScanUiState {
    data object Idle : NfcScanUiState
    data class Waiting(val message: String) : NfcScanUiState
    data class Reading(val message: String) : NfcScanUiState
    data class Done(val message: String) : NfcScanUiState
    data class Failed(
        val message: String,
        val showPlacementHint: Boolean = true
    ) : NfcScanUiState
}
