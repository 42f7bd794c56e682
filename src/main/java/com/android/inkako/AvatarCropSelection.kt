/*
 * Holds an avatar crop as a zoom factor plus horizontal and vertical offsets stored as fractions,
 * defaulting to zoom 1 with no offset.
 */
package com.android.inkako

internal data class AvatarCropSelection(
    val zoom: Float = 1f,
    val offsetXFraction: Float = 0f,
    val offsetYFraction: Float = 0f
)
