package com.android.inkako.creation

/** 设备画布快照 */
data class CreativeDeviceCanvasSnapshot(
    val screenWidth: Int,
    val screenHeight: Int,
    val displayName: String,
    val styleImageUrl: String,
    /** 当前连接类型 */
    val transportType: String = "",
)
