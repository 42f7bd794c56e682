/*
 * Pairs an eraser stroke's ordered points with one diameter shared by all of them.
 */
package com.android.inkako.creation

data class CreativeEraserStroke(
    val points: List<CreativeEraserPoint>,
    val normalizedDiameter: Float
)
