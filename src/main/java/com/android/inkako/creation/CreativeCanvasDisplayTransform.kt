/*
 * Groups three scale factors and a dp camera pan offset into one immutable value.
 */
package com.android.inkako.creation

import androidx.compose.ui.geometry.Offset

internal data class CreativeCanvasDisplayTransform(
    val contentScale: Float,
    val cameraScale: Float,
    val interactionScale: Float,
    val cameraPanDp: Offset,
)
