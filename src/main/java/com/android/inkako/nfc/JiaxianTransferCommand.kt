/*
 * Pairs one command's raw bytes with the phase it belongs to.
 */
package com.android.inkako.nfc

data class JiaxianTransferCommand(
    val bytes: ByteArray,
    val phase: JiaxianCommandPhase
)
