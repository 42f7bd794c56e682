/*
 * Shrinks a bitmap so its longer side is at most maxSide pixels, keeping the aspect ratio, and
 * returns the same instance when it already fits.
 */
@file:JvmName("CreativeProjectRendererKt")

package com.android.inkako.creation

import android.graphics.Bitmap
import kotlin.math.roundToInt

fun Bitmap.scaledToMaxSide(maxSide: Int): Bitmap {
    val longestSide = maxOf(width, height)
    if (longestSide <= maxSide) return this
    val scale = maxSide.toFloat() / longestSide.toFloat()
    return Bitmap.createScaledBitmap(
        this,
        (width * scale).roundToInt(),
        (height * scale).roundToInt(),
        true,
    )
}
