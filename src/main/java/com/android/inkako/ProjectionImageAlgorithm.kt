/*
 * Lists the image conversion algorithms, each with a display title and a style subtitle, and each
 * shown in menus unless userVisible is set to false.
 */
package com.android.inkako

/**
 * FloydSteinberg 的 userVisible 为 false，不出现在可见菜单中。
 */
internal enum class ProjectionImageAlgorithm(
    val title: String,
    val subtitle: String,
    val userVisible: Boolean = true,
) {
    Atkinson("柔和漫彩", "照片风格"),
    SierraLite("轻快清爽", "照片风格"),
    Nearest("原色直出", "色彩风格"),
    TextOptimized("文字清晰", "清晰风格"),
    FloydSteinberg("经典抖动", "兼容原有发送效果", userVisible = false),
}
