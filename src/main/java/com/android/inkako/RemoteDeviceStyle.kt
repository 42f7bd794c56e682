/*
 * Immutable value for one device style, compared field by field.
 */
package com.android.inkako

/**
 * Only the last three fields default to null; rotation and model, though nullable, must always be
 * passed.
 */
internal data class RemoteDeviceStyle(
    val id: Int,
    val blockData: String,
    val modelId: Int,
    val name: String,
    val src: String,
    val thumb: String,
    val width: Int,
    val height: Int,
    val screenX: Int,
    val screenY: Int,
    val screenWidth: Int,
    val screenHeight: Int,
    val sendRotationDegrees: Int?,
    val model: RemoteDevicePanelModel?,
    val screenPixelWidth: Int? = null,
    val screenPixelHeight: Int? = null,
    val colorMapping: String? = null
)
