/*
 * Immutable record of one stroke. Every field after usesPressure is nullable and defaults to null,
 * so a stroke can exist without preset details.
 */
package com.android.inkako.creation

data class CreativeBrushStroke(
    val id: String,
    val points: List<CreativeBrushPoint>,
    val colorHex: String,
    val width: Double,
    val opacity: Double,
    val usesPressure: Boolean,
    val presetId: String? = null,
    val tipStyle: String? = null,
    val smoothing: Double? = null,
    val flow: Double? = null,
    val pressureAffectsSize: Boolean? = null,
    val pressureAffectsOpacity: Boolean? = null,
    val opacityIsFinal: Boolean? = null
)
