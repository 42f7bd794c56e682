/*
 * Runs one pan or pinch gesture on the canvas viewport, starting from the current zoom and pan
 * read through State. Movement is collected until it passes touch slop or shifts zoom by at least
 * 0.01. After that, each frame's pan, pointer centroid and zoom go through
 * transformCreativeCanvasViewport. The resulting zoom and pan are pushed through the latest
 * callbacks. The gesture ends when no pointer stays pressed.
 */
package com.android.inkako.creation

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

internal suspend fun AwaitPointerEventScope.creativeCanvasViewportGesture(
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
  latestOnCanvasPanChange: State<(Offset) -> Unit>,
) {
  awaitFirstDown(requireUnconsumed = false)
  var viewport =
    CreativeCanvasViewport(
      zoom = latestCanvasZoom.value,
      panDp = latestCanvasPanDp.value,
    )
  var gesturePan = Offset.Zero
  var gestureZoom = 1f
  var gestureRecognized = false
  var event = awaitPointerEvent()
  while (true) {
    val pressed = event.changes.filter { it.pressed }
    if (pressed.isEmpty()) break
    val pointerCount = pressed.size
    // Pan is zero when panning is disallowed. Zoom needs permission and at least two pressed
    // pointers, and otherwise stays 1.
    var rawPan = if (allowCanvasPan) event.calculatePan() else Offset.Zero
    var rawZoom = if (allowCanvasZoom && pointerCount > 1) event.calculateZoom() else 1f
    if (!gestureRecognized) {
      // Accumulate movement until it passes the touch slop or the zoom threshold.
      gesturePan += rawPan
      gestureZoom *= rawZoom
      // For example, frame zooms of 1.004 and 1.007 multiply to about 1.011, which passes the 0.01
      // threshold even without any pan.
      gestureRecognized =
        gesturePan.getDistance() >= viewConfiguration.touchSlop ||
          kotlin.math.abs(gestureZoom - 1f) >= 0.01f
      // On the recognizing frame, the whole accumulated pan and zoom are applied at once, so
      // motion made before recognition is not lost. Before that, nothing is applied.
      rawPan = if (gestureRecognized) gesturePan else Offset.Zero
      rawZoom = if (gestureRecognized) gestureZoom else 1f
    }
    if (gestureRecognized && (rawPan != Offset.Zero || rawZoom != 1f)) {
      // The average position of the pressed pointers is summed in Double and handed to the
      // transform together with the zoom.
      val gestureCentroid =
        Offset(
          x = pressed.sumOf { it.position.x.toDouble() }.toFloat() / pointerCount,
          y = pressed.sumOf { it.position.y.toDouble() }.toFloat() / pointerCount,
        )
      viewport = transformCreativeCanvasViewport(
        viewport,
        rawPan,
        gestureCentroid,
        rawZoom,
        allowCanvasPan,
        allowCanvasZoom,
        density,
        viewportWidthPx,
        viewportHeightPx,
        project.canvasWidth * baseScale,
        project.canvasHeight * baseScale,
      )
      latestOnCanvasZoomChange.value(viewport.zoom)
      latestOnCanvasPanChange.value(viewport.panDp)
      // Changes are consumed only after recognition, so movement below the slop stays available to
      // other handlers.
      event.changes.forEach { change ->
        if (change.positionChanged()) change.consume()
      }
    }
    event = awaitPointerEvent()
    if (event.changes.none { it.pressed }) break
  }
}
