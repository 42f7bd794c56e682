package com.android.inkako

sealed interface NfcApduTestUiState {
    data object Idle : NfcApduTestUiState
    data class Waiting(val message: String) : NfcApduTestUiState
    data class Running(val message: String) : NfcApduTestUiState
    /**
     * result holds one line per command: index, command, raw response preview and status word.
     */
    data class Done(val result: String) : NfcApduTestUiState
    data class Failed(val message: String) : NfcApduTestUiState
}
