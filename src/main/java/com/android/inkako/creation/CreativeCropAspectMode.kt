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

/**
 * The width / height ratio the crop must keep in normalized image space, or null when the mode
 * leaves it free. A crop of normalized ratio r shows r × imageAspect in pixels, so a square on a
 * 2:1 image is 0.5 and the block ratio 3:2 on a 2:1 image is 0.75.
 */
internal fun normalizedCropAspect(
    mode: CreativeCropAspectMode,
    imageAspect: Double,
    blockAspect: Double,
): Double? {
    val targetAspect = when (mode) {
        CreativeCropAspectMode.Free -> return null
        CreativeCropAspectMode.Square -> 1.0
        CreativeCropAspectMode.Block -> blockAspect
    }
    // An unusable image or block aspect leaves the crop free instead of forcing a broken ratio.
    if (!imageAspect.isFinite() || imageAspect <= 0.0) return null
    if (!targetAspect.isFinite() || targetAspect <= 0.0) return null
    return targetAspect / imageAspect
}
