/*
 * Forwards the effective canvas pan only when it differs from the stored pan, skipping redundant
 * change callbacks.
 */
package com.android.inkako.creation

import androidx.compose.ui.geometry.Offset

internal fun syncCanvasPan(
  effectiveCanvasPanDp: Offset,
  canvasPanDp: Offset,
  onCanvasPanChange: (Offset) -> Unit,
) {
  if (effectiveCanvasPanDp != canvasPanDp) onCanvasPanChange(effectiveCanvasPanDp)
}
