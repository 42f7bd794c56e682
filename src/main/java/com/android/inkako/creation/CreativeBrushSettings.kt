/*
 * Holds the current brush configuration and turns captured points into strokes. Defaults copy the
 * first preset, and applying swaps in another preset's values. stroke smooths raw points and gives
 * them a fresh id, while previewStroke takes points already smoothed and uses the shared live id.
 * Both build through buildStroke, so committed and preview strokes get the same clamping and the
 * same fields.
 */
package com.android.inkako.creation

import java.util.UUID

data class CreativeBrushSettings(
    val presetId: String = CreativeBrushPresets.all.first().id,
    val colorHex: String = "#111111",
    val width: Double = CreativeBrushPresets.all.first().width,
    val opacity: Double = CreativeBrushPresets.all.first().opacity,
    val smoothing: Double = CreativeBrushPresets.all.first().smoothing,
    val flow: Double = CreativeBrushPresets.all.first().flow,
    val tipStyle: CreativeBrushTipStyle = CreativeBrushPresets.all.first().tipStyle,
    val pressureAffectsSize: Boolean = CreativeBrushPresets.all.first().pressureAffectsSize,
    val pressureAffectsOpacity: Boolean = CreativeBrushPresets.all.first().pressureAffectsOpacity
) {
    /** Copies the preset's values; the current color is kept. */
    fun applying(preset: CreativeBrushPreset): CreativeBrushSettings = copy(
        presetId = preset.id,
        width = preset.width,
        opacity = preset.opacity,
        smoothing = preset.smoothing,
        flow = preset.flow,
        tipStyle = preset.tipStyle,
        pressureAffectsSize = preset.pressureAffectsSize,
        pressureAffectsOpacity = preset.pressureAffectsOpacity
    )

    fun stroke(points: List<CreativeBrushPoint>, usesPressure: Boolean): CreativeBrushStroke {
        // Each committed stroke gets a random UUID, so strokes never collide with each other or
        // with the single fixed preview id.
        val id = UUID.randomUUID().toString()
        // Smoothing is applied here with this configuration's own smoothing value; previews must
        // smooth their points before calling previewStroke.
        return buildStroke(id, smoothCreativeBrushPoints(points, smoothing), usesPressure)
    }

    /** Builds a stroke with the fixed live-preview id from already smoothed points. */
    internal fun previewStroke(smoothedPoints: List<CreativeBrushPoint>, usesPressure: Boolean): CreativeBrushStroke =
        buildStroke(LIVE_CREATIVE_BRUSH_STROKE_ID, smoothedPoints, usesPressure)

    /**
     * Width is clamped to 1..36 and opacity to 0.1..1, so a width of 50 becomes 36 and an opacity
     * of 0.05 becomes 0.1. Smoothing and flow pass through unchanged. The tip style is stored as
     * its string key, and opacityIsFinal is always true for strokes built here.
     */
    private fun buildStroke(
        id: String,
        points: List<CreativeBrushPoint>,
        usesPressure: Boolean
    ): CreativeBrushStroke = CreativeBrushStroke(
        id = id,
        points = points,
        colorHex = colorHex,
        width = width.coerceIn(1.0, 36.0),
        opacity = opacity.coerceIn(0.1, 1.0),
        usesPressure = usesPressure,
        presetId = presetId,
        tipStyle = tipStyle.key,
        smoothing = smoothing,
        flow = flow,
        pressureAffectsSize = pressureAffectsSize,
        pressureAffectsOpacity = pressureAffectsOpacity,
        opacityIsFinal = true
    )
}
