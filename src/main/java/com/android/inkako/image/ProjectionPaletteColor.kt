package com.android.inkako.image

/**
 * One palette entry: an sRGB colour with 8-bit channels and the 8-bit code
 * that represents it on the panel.
 */
data class ProjectionPaletteColor(
    val r: Int,
    val g: Int,
    val b: Int,
    val value: Int,
) {
    /**
     * Out-of-range channels or codes throw IllegalArgumentException at construction.
     */
    init {
        require(r in 0..255 && g in 0..255 && b in 0..255)
        require(value in 0..255)
    }
}
