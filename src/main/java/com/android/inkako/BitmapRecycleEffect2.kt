/*
 * Same recycle-on-dispose behaviour as BitmapRecycleEffect, but private, so usable only within
 * this file.
 */
package com.android.inkako

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

private class BitmapRecycleEffect2(private val bitmap: Bitmap?) : DisposableEffectResult {
    override fun dispose() {
        bitmap?.recycle()
    }
}
