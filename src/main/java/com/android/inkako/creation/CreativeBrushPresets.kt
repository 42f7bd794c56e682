/*
 * Holds a fixed list of seven brush presets and looks one up by id. The first entry serves as the
 * default and the fallback.
 */
package com.android.inkako.creation

object CreativeBrushPresets {
    val all: List<CreativeBrushPreset> = listOf(
        CreativeBrushPreset("hb-pencil", "素描", "铅笔", "基础不透明线条", 4.0, 1.0, 0.28, 1.0, CreativeBrushTipStyle.Pencil, false, false),
        CreativeBrushPreset("soft-pencil", "素描", "柔和铅笔", "适合铺调子和草稿", 9.0, 0.34, 0.38, 0.62, CreativeBrushTipStyle.Pencil, true, true),
        CreativeBrushPreset("studio-ink", "墨线", "工作室墨线", "稳定、顺滑的通用线条", 6.0, 1.0, 0.62, 1.0, CreativeBrushTipStyle.Round, true, false),
        CreativeBrushPreset("technical-pen", "墨线", "技术笔", "清晰准确的细线", 3.0, 1.0, 0.78, 1.0, CreativeBrushTipStyle.Round, false, false),
        CreativeBrushPreset("paint-round", "绘画", "圆头画笔", "适合涂色和厚线", 14.0, 0.9, 0.46, 0.9, CreativeBrushTipStyle.Round, true, true),
        CreativeBrushPreset("flat-marker", "绘画", "平头马克笔", "饱满利落的标记笔触", 18.0, 0.72, 0.54, 0.88, CreativeBrushTipStyle.Marker, false, false),
        CreativeBrushPreset("soft-airbrush", "喷枪", "柔边喷枪", "低流量柔和铺色", 30.0, 0.2, 0.7, 0.45, CreativeBrushTipStyle.Airbrush, true, true)
    )
    /**
     * An unknown or stale id falls back to the first preset, "hb-pencil", so lookups never fail.
     * The list must stay non-empty or first() throws.
     */
    fun find(id: String): CreativeBrushPreset = all.firstOrNull { it.id == id } ?: all.first()
}
