/*
 * Holds a brush preset's identity and labels, its stroke settings, and whether pen pressure
 * changes size or opacity.
 */
package com.android.inkako.creation

data class CreativeBrushPreset(
    val id: String,
    val category: String,
    val title: String,
    val subtitle: String,
    val width: Double,
    val opacity: Double,
    val smoothing: Double,
    val flow: Double,
    val tipStyle: CreativeBrushTipStyle,
    val pressureAffectsSize: Boolean,
    val pressureAffectsOpacity: Boolean
)
