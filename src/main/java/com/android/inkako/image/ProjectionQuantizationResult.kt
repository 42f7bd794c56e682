/*
 * Bundles per-pixel panel codes with an ARGB preview; data-class equality compares these arrays by
 * reference.
 */
package com.android.inkako.image

data class ProjectionQuantizationResult(
    val pixelCodes: ByteArray,
    val previewArgb: IntArray,
)
