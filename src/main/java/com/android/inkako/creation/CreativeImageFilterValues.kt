/*
 * Holds four float filter adjustments; isDefault is true only when each is within 0.0001 of
 * neutral: 0 brightness and warmth, 1 contrast and saturation.
 */
package com.android.inkako.creation

import kotlin.math.abs

internal data class CreativeImageFilterValues(
    val brightness: Float,
    val contrast: Float,
    val saturation: Float,
    val warmth: Float
) {
    val isDefault: Boolean
        get() = abs(brightness) < 0.0001f &&
            abs(contrast - 1f) < 0.0001f &&
            abs(saturation - 1f) < 0.0001f &&
            abs(warmth) < 0.0001f
}
