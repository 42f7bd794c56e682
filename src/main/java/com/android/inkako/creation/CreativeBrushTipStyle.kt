/*
 * Brush tip shapes, each with the lowercase key stored on strokes.
 */
package com.android.inkako.creation

enum class CreativeBrushTipStyle(val key: String) {
    Round("round"), Pencil("pencil"), Marker("marker"), Airbrush("airbrush")
}
