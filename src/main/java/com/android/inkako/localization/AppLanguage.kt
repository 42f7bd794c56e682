package com.android.inkako.localization

import com.android.inkako.R

/**
 * Runtime UI languages the app can be switched to.
 */
enum class AppLanguage(
    val storageCode: String,
    val localeTag: String,
    val apiTag: String,
    val nativeName: String,
    val displayNameRes: Int,
) {
    /**
     * Declared first, and also the process-wide default in InkakoLanguageRuntime.
     */
    SimplifiedChinese(
        storageCode = "zh-Hans",
        localeTag = "zh-Hans",
        apiTag = "zh-Hans",
        nativeName = "简体中文",
        displayNameRes = R.string.language_simplified_chinese,
    ),
    English(
        storageCode = "en",
        localeTag = "en",
        apiTag = "en",
        nativeName = "English",
        displayNameRes = R.string.language_english,
    ),
    Japanese(
        storageCode = "ja",
        localeTag = "ja",
        apiTag = "ja",
        nativeName = "日本語",
        displayNameRes = R.string.language_japanese,
    );

    companion object {
        /**
         * Null or an unrecognised code returns null, so callers must supply their own fallback.
         */
        fun fromStorageCode(value: String?): AppLanguage? = entries.firstOrNull {
            it.storageCode == value
        }

        /** Picks an exact supported language or falls back to English. */
        fun fromSystemLanguageTag(languageTag: String?): AppLanguage {
            // Only the primary language subtag decides; script and region are ignored.
            val normalizedLanguage = languageTag
                ?.substringBefore('-')
                ?.substringBefore('_')
                ?.lowercase()
            // For example, "zh-Hant-TW" and "ZH_tw" both give SimplifiedChinese, "ja_JP" gives
            // Japanese, and null or "pt-BR" gives English.
            return when (normalizedLanguage) {
                "zh" -> SimplifiedChinese
                "ja" -> Japanese
                else -> English
            }
        }
    }
}
