/*
 * Turns pinch and pan gestures into crop updates passed to updateCrop. Zoom multiplies the current
 * zoom, and pan becomes a fraction of the viewport side: a 30px drag in a 300px viewport adds 0.1
 * to the offset.
 */
package com.android.inkako

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AvatarCropGesture(private val working: Boolean, private val cropSelection: MutableState<AvatarCropSelection>, private val viewportSidePx: MutableState<Float>, private val sourceBitmap: Bitmap) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(
        scope: PointerInputScope
    ) {
        // working is fixed when the object is built, so a handler created while working never
        // starts gesture detection.
        if (working) return

        // 手势处理过程中只更新裁剪选择，不保存文件。
        scope.detectTransformGestures(onGesture = { _, pan, zoom, _ ->
            updateCrop(
                sourceBitmap,
                cropSelection,
                cropSelection.value.copy(
                    zoom = cropSelection.value.zoom * zoom,
                    offsetXFraction = cropSelection.value.offsetXFraction + pan.x / viewportSidePx.value,
                    offsetYFraction = cropSelection.value.offsetYFraction + pan.y / viewportSidePx.value
                )
            )
        })
    }
}
