/*
 * Holds a display model's code, pixel size, color count and slot count.
 */
package com.android.inkako.bluetooth

data class MoteeDeviceProfile(
    val modelCode: String,
    val width: Int,
    val height: Int,
    val colorCount: Int = 2,
    val applicationSlotCount: Int = 3
)
