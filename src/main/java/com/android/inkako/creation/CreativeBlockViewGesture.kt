/*
 * Runs one touch gesture on a block. On the first down it selects the block and snapshots the
 * latest block. Each later pointer event applies its pan, and with two or more pointers its zoom
 * and rotation, on top of the previous preview, which is reported through onPreview. While the
 * gesture runs, gestureFrameBlock holds the starting block. The finally block clears it and
 * commits the last preview once, only if some frame changed it.
 */
package com.android.inkako.creation

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

internal suspend fun AwaitPointerEventScope.creativeBlockViewGesture(
  onSelect: () -> Unit,
  density: Float,
  scale: Float,
  onPreview: (CreativeProjectBlock) -> Unit,
  onCommit: (CreativeProjectBlock) -> Unit,
  latestBlock: State<CreativeProjectBlock>,
  gestureFrameBlock: MutableState<CreativeProjectBlock?>,
) {
  awaitFirstDown(requireUnconsumed = false)
  onSelect()
  val startRender = latestBlock.value
  var lastRender = startRender
  // Set before the loop so observers see the gesture's starting block for its whole duration.
  gestureFrameBlock.value = startRender
  var changed = false
  try {
    var event = awaitPointerEvent()
    while (event.changes.any { it.pressed }) {
      val activePointerCount = event.changes.count { it.pressed }
      if (activePointerCount > 0) {
        val pan = event.calculatePan()
        // With a single pointer, zoom stays 1 and rotation stays 0, so one finger only moves the
        // block.
        val zoom = if (activePointerCount > 1) event.calculateZoom() else 1f
        val rotation = if (activePointerCount > 1) event.calculateRotation() else 0f
        if (pan != Offset.Zero || zoom != 1f || rotation != 0f) {
          // Each frame builds on the last preview; the start rotation anchors the gesture.
          lastRender =
            applyCanvasGesture(
              lastRender,
              pan.x,
              pan.y,
              zoom,
              rotation,
              startRender.rotation,
              density,
              scale,
            )
          changed = true
          onPreview(lastRender)
        }
        // Moved changes are consumed even when no transform was applied, so enclosing handlers do
        // not also react to them.
        event.changes.forEach { change ->
          if (change.positionChanged()) change.consume()
        }
      }
      event = awaitPointerEvent()
    }
  } finally {
    gestureFrameBlock.value = null
    if (changed) {
      onCommit(lastRender)
    }
  }
}
