package com.android.inkako.creation

/** 裁剪框约束模式 */
enum class CreativeCropAspectMode(val title: String) {
    /**
     * title holds the display label for each constraint mode.
     */
    Free("自由"),
    Square("正方形"),
    Block("当前比例"),
}
