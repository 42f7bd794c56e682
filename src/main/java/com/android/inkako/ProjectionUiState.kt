/*
 * A closed set of projection states: Idle carries no data, while Sending, Waiting, Done and Failed
 * each hold a message, a detail that defaults to empty, and a progress value.
 */
package com.android.inkako

internal sealed interface ProjectionUiState {
    data object Idle : ProjectionUiState
    data class Sending(
        val message: String,
        val detail: String = "",
        val progress: Float? = null,
    ) : ProjectionUiState
    data class Waiting(
        val message: String,
        val detail: String = "",
        val progress: Float? = null,
    ) : ProjectionUiState
    /**
     * Done is the only state with non-null progress, and it defaults to 1f.
     */
    data class Done(
        val message: String,
        val detail: String = "",
        val progress: Float = 1f,
    ) : ProjectionUiState
    data class Failed(
        val message: String,
        val detail: String = "",
        val progress: Float? = null,
    ) : ProjectionUiState
}
