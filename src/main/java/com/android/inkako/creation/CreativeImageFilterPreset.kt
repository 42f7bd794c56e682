/*
 * Named image filter presets, each with fixed brightness, contrast, saturation and warmth values
 * and a stable string key. from turns a stored key back into a preset, and applyTo writes that key
 * and all four values onto a copy of a block.
 */
package com.android.inkako.creation

enum class CreativeImageFilterPreset(val key: String, val title: String, val brightness: Double, val contrast: Double, val saturation: Double, val warmth: Double) {
    Original("original", "原图", 0.0, 1.0, 1.0, 0.0),
    Vivid("vivid", "鲜明", 0.04, 1.18, 1.28, 0.04),
    Soft("soft", "柔和", 0.08, 0.90, 0.88, 0.08),
    Mono("mono", "黑白", 0.0, 1.12, 0.0, 0.0),
    Warm("warm", "暖调", 0.04, 1.04, 1.08, 0.34),
    Cool("cool", "冷调", 0.0, 1.05, 1.04, -0.34),
    Crisp("crisp", "清晰", 0.02, 1.34, 0.94, 0.0),
    LegacyInk("legacyInk", "旧版墨屏", 0.0, 1.12, 1.0, 0.0),
    Custom("custom", "自定义", 0.0, 1.0, 1.0, 0.0);

    fun applyTo(block: CreativeProjectBlock): CreativeProjectBlock = block.copy(
        imageFilterStyle = key,
        imageBrightness = brightness,
        imageContrast = contrast,
        imageSaturation = saturation,
        imageWarmth = warmth
    )

    companion object {
        // An unknown or null key falls back to Original, so every stored value resolves to some
        // preset.
        fun from(key: String?): CreativeImageFilterPreset =
            entries.firstOrNull { it.key == key } ?: Original
    }
}
