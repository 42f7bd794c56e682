package com.android.inkako.bluetooth

/**
 * Parsed reply holding the header byte, the status byte, and whether the status was zero.
 */
internal data class InkcardAcknowledgement(
    val header: Int,
    val status: Int,
    val success: Boolean,
)
