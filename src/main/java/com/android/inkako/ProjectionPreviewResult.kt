/*
 * Prepares a projection preview with the selected algorithm, returning failures as a Result.
 */
package com.android.inkako

import androidx.compose.runtime.MutableState

internal suspend fun loadProjectionPreview(
    request: ProjectionPreviewRequest,
    algorithmState: MutableState<ProjectionImageAlgorithm>,
): Result<ProjectionPreviewRenderResult> {
    return runCatching {
        // The algorithm is read once, when this call starts.
        prepareProjectionPreview(
            request,
            algorithmState.value,
        )
    }
}
