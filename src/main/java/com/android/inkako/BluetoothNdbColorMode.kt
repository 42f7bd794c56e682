/*
 * Lists panel colour modes, each with its colour count and the Chinese title that device subtitles
 * show.
 */
package com.android.inkako

internal enum class BluetoothNdbColorMode(val colorCount: Int, val title: String) {
    BlackWhite(2, "黑白"),
    ThreeColor(3, "三色"),
    FourColor(4, "四色"),
    SixColor(6, "六色"),
    EightColor(8, "八色")
}
