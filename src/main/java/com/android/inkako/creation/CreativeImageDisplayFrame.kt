/*
 * Describes a rectangle by its top-left corner and size, and derives the right and bottom edges
 * used for hit testing.
 */
package com.android.inkako.creation

import androidx.compose.ui.geometry.Offset

data class CreativeImageDisplayFrame(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    val right: Float get() = left + width
    val bottom: Float get() = top + height

    fun contains(point: Offset): Boolean {
        // Both ranges are closed, so a point lying exactly on an edge counts as inside.
        return point.x in left..right && point.y in top..bottom
    }
}
