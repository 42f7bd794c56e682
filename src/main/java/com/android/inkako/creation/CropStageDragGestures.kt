/*
 * Turns drags on the crop stage into crop resizes. The handle near the drag start, found with a 34
 * dp tolerance, is fixed for the whole drag and cleared on end or cancel. Each drag step is made
 * relative to the frame size and applied to the latest crop.
 */
package com.android.inkako.creation

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.dp

internal suspend fun PointerInputScope.cropStageDragGestures(
    frame: CreativeImageDisplayFrame,
    latestCrop: State<CreativeNormalizedCrop>,
    onCropChange: (CreativeNormalizedCrop) -> Unit,
    normalizedAspect: Double?,
) {
    var activeHandle: CreativeCropHandle? = null
    detectDragGestures(
        onDragStart = { start -> activeHandle = creativeCropHandle(start, frame, latestCrop.value, 34.dp.toPx()) },
        onDragEnd = { activeHandle = null },
        onDragCancel = { activeHandle = null },
    ) { change, drag ->
        val handle = activeHandle ?: return@detectDragGestures
        // coerceAtLeast(1f) prevents division by zero on an unmeasured frame; a 10 px drag on a
        // 200 px-wide frame gives deltaX 0.05.
        onCropChange(
            resizeCreativeCrop(
                crop = latestCrop.value,
                handle = handle,
                deltaX = (drag.x / frame.width.coerceAtLeast(1f)),
                deltaY = (drag.y / frame.height.coerceAtLeast(1f)),
                aspectRatio = normalizedAspect,
            ),
        )
        if (change.positionChanged()) {
            change.consume()
        }
    }
}
