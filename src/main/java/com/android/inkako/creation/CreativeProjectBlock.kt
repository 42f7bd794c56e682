/*
 * Holds one immutable block of a creative project. A block carries text or image content, a
 * placement box with rotation, and text styling. It also carries image adjustments, flips and
 * crop, brush strokes and a lock flag.
 */
package com.android.inkako.creation

/**
 * Every property is a val, so changing a block means building a new instance, for example with the
 * generated copy. Only fontStyleName, fontVariations, brushStrokes and isLocked have defaults.
 */
data class CreativeProjectBlock(
    val kind: String,
    val id: String,
    val title: String,
    val text: String,
    val imageUri: String,
    val imageAssetId: String?,
    val imageFileName: String?,
    val imageMimeType: String?,
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    val align: String,
    val size: String,
    val font: String,
    val fontId: String,
    val fontFamily: String,
    val graphicsFontFamily: String,
    val fontSizePx: Double,
    val rotation: Double,
    val isBold: Boolean,
    val isItalic: Boolean,
    val hasLine: Boolean,
    val fontStyleName: String? = null,
    val fontVariations: Map<String, Double>? = null,
    val textColorHex: String?,
    val imageFilterStyle: String?,
    val imageBrightness: Double?,
    val imageContrast: Double?,
    val imageSaturation: Double?,
    val imageWarmth: Double?,
    val imageFlipHorizontal: Boolean,
    val imageFlipVertical: Boolean,
    val imageCropX: Double?,
    val imageCropY: Double?,
    val imageCropWidth: Double?,
    val imageCropHeight: Double?,
    val brushStrokes: List<CreativeBrushStroke> = emptyList(),
    val isLocked: Boolean = false,
)
