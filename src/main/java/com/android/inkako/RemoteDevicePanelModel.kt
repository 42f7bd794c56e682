package com.android.inkako

// 功能说明：定义精确机型面板规则。
internal data class RemoteDevicePanelModel(
    val id: Int,
    val model: String,
    val hardwareModel: String,
    val width: Int,
    val height: Int,
    val screenX: Int,
    val screenY: Int,
    val screenWidth: Int,
    val screenHeight: Int,
    val screenPixelWidth: Int?,
    val screenPixelHeight: Int?,
    val colorCount: Int,
    val sendRotationDegrees: Int?
)
