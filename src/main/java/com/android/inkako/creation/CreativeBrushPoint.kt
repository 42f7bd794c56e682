package com.android.inkako.creation

/**
 * One brush sample in canvas coordinates. Pressure is kept in 0.08..1 by the input surface and the
 * JSON reader. As a data class, strokes compare by value, which the undo history relies on.
 */
data class CreativeBrushPoint(
    val x: Double,
    val y: Double,
    val pressure: Double
)
