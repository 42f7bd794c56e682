/*
 * Delegates straight to prepareProjectionPreview and returns its result unchanged.
 */
package com.android.inkako

internal fun renderProjectionPreview(
    request: ProjectionPreviewRequest,
    algorithm: ProjectionImageAlgorithm,
): ProjectionPreviewRenderResult = prepareProjectionPreview(request, algorithm)
