/*
 * Modes that creativeImageFrame uses to choose the image scale factor.
 */
package com.android.inkako.creation

enum class CreativeImagePlacementMode {
    FitCanvas,
    CoverCanvas,
    NaturalSize,
    FitWithinBounds
}
