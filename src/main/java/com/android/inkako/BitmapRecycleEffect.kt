/*
 * Compose disposable-effect result that recycles its bitmap on dispose, skipping a null bitmap.
 */
package com.android.inkako

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

internal class BitmapRecycleEffect(private val bitmap: Bitmap?) : DisposableEffectResult {
    override fun dispose() {
        bitmap?.recycle()
    }
}
