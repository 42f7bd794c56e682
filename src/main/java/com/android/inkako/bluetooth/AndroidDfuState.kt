/*
 * These are the states AndroidDfuManager reports: Preparing before launch, Progress during the
 * update, then Completed, Aborted or Failed carrying the library's error codes. The manager never
 * emits Idle.
 */
package com.android.inkako.bluetooth

sealed interface AndroidDfuState {
    data object Idle : AndroidDfuState
    data class Preparing(val deviceName: String) : AndroidDfuState
    data class Progress(
        val percent: Int,
        val currentPart: Int,
        val totalParts: Int
    ) : AndroidDfuState
    data object Completed : AndroidDfuState
    data object Aborted : AndroidDfuState
    data class Failed(
        val error: Int,
        val errorType: Int,
        val message: String
    ) : AndroidDfuState
}
