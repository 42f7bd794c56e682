package com.android.inkako.localization

/**
 * Process-wide holder for the currently active UI language.
 */
object InkakoLanguageRuntime {
    /**
     * Volatile so a language set on one thread is seen by others.
     */
    @Volatile
    var current: AppLanguage = AppLanguage.SimplifiedChinese
}
