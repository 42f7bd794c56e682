/*
 * Describes one preview job: a source bitmap that may be null, a target device, an optional return
 * destination and application output; the algorithm defaults to Atkinson.
 */
package com.android.inkako

import android.graphics.Bitmap

internal data class ProjectionPreviewRequest(
    val id: Long,
    val source: Bitmap?,
    val sourceName: String,
    val target: ProjectionPreviewTarget,
    val returnDestination: AppDestination?,
    val applicationOutput: ApplicationOutputRequest? = null,
    val initialAlgorithm: ProjectionImageAlgorithm = ProjectionImageAlgorithm.Atkinson
)
