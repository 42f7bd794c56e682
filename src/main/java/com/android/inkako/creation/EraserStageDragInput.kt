/*
 * Turns drags on the eraser stage into strokes. Each position is normalized against the display
 * frame and added to the current points, and a copy is published for live preview. At drag end,
 * collected points become a stroke; a cancel or empty drag clears the preview.
 */
package com.android.inkako.creation

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

internal suspend fun PointerInputScope.eraserStageDragInput(
    frame: CreativeImageDisplayFrame,
    onCurrentPointsChange: (List<CreativeEraserPoint>) -> Unit,
    onStrokeFinished: (CreativeEraserStroke) -> Unit,
    latestDiameter: State<Float>
) {
    // A fresh list is set on every start, end and cancel, so no stroke carries points from an
    // earlier drag.
    var currentPoints = mutableListOf<CreativeEraserPoint>()
    detectDragGestures(
        onDragStart = { offset ->
            currentPoints = mutableListOf()
            normalizedEraserPoint(offset, frame)?.let {
                currentPoints.add(it)
                // A copy is passed, so later additions don't change a list the caller kept.
                onCurrentPointsChange(currentPoints.toList())
            }
        },
        onDragEnd = {
            if (currentPoints.isNotEmpty()) {
                // The diameter is read only when the drag ends, so that value covers the whole
                // stroke.
                onStrokeFinished(
                    CreativeEraserStroke(
                        currentPoints.toList(),
                        latestDiameter.value
                    )
                )
            } else {
                onCurrentPointsChange(emptyList())
            }
            currentPoints = mutableListOf()
        },
        onDragCancel = {
            currentPoints = mutableListOf()
            onCurrentPointsChange(emptyList())
        }
    ) { change, _ ->
        normalizedEraserPoint(change.position, frame)?.let {
            currentPoints.add(it)
            onCurrentPointsChange(currentPoints.toList())
        }
        if (change.positionChanged()) {
            change.consume()
        }
    }
}
