/*
 * Holds a validated e-ink screen size and colour setup.
 */
package com.android.inkako.bluetooth

data class StandardEinkScreenProfile(
    val width: Int,
    val height: Int,
    val colorCount: Int,
    val screenCode: Int,
) {
    init {
        require(width > 0) { "width must be positive" }
        require(height > 0) { "height must be positive" }
        // Zero colours is rejected, so the range is 1..255, while screenCode alone may be 0.
        require(colorCount in 1..255) { "colorCount must fit in one byte" }
        require(screenCode in 0..255) { "screenCode must fit in one byte" }
    }
}
