/*
 * Runs the canvas viewport's pan and zoom handling inside a pointer-input scope, once per gesture.
 * Each gesture goes to creativeCanvasViewportGesture with the same viewport size, density, project
 * and base scale. Zoom, pan and their change callbacks are passed as State, so each gesture can
 * read their current values.
 */
package com.android.inkako.creation

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitCanvasGestures(
    allowCanvasPan: Boolean,
    allowCanvasZoom: Boolean,
    density: Float,
    viewportWidthPx: Float,
    viewportHeightPx: Float,
    project: CreativeProjectRecord,
    baseScale: Float,
    latestCanvasZoom: State<Float>,
    latestCanvasPanDp: State<Offset>,
    latestOnCanvasZoomChange: State<(Float) -> Unit>,
    latestOnCanvasPanChange: State<(Offset) -> Unit>
) {
    // With both disabled the function returns at once and no gesture loop starts.
    if (!allowCanvasPan && !allowCanvasZoom) return
    awaitEachGesture {
        creativeCanvasViewportGesture(
            allowCanvasPan = allowCanvasPan,
            allowCanvasZoom = allowCanvasZoom,
            density = density,
            viewportWidthPx = viewportWidthPx,
            viewportHeightPx = viewportHeightPx,
            project = project,
            baseScale = baseScale,
            latestCanvasZoom = latestCanvasZoom,
            latestCanvasPanDp = latestCanvasPanDp,
            latestOnCanvasZoomChange = latestOnCanvasZoomChange,
            latestOnCanvasPanChange = latestOnCanvasPanChange
        )
    }
}
