/*
 * Enumerates three NFC availability states: Ready, Disabled and Unavailable.
 */
package com.android.inkako

internal enum class NfcUiState {
    Ready,
    Disabled,
    Unavailable,
}
