/*
 * Keeps the chosen UI language in private shared preferences. read() returns a saved storage code
 * if one matches, and otherwise maps the device locale.
 */
package com.android.inkako.localization

import android.content.Context
import java.util.Locale

/**
 * Persists the app's selected UI language, falling back to the system locale
 * when nothing has been chosen.
 */
class AppLanguagePreferences(
    context: Context,
) {
    private val applicationContext = context.applicationContext
    private val preferences = applicationContext.getSharedPreferences(
        "inkako_android",
        Context.MODE_PRIVATE,
    )

    fun read(): AppLanguage {
        val persistedLanguage = preferences.getString(LANGUAGE_KEY, null)
        // A missing or unrecognised stored code yields null, so control falls through to the
        // locale lookup.
        AppLanguage.fromStorageCode(persistedLanguage)?.let { return it }

        // Takes the first configured locale, or the JVM default when that list is empty.
        val systemLanguageTag = applicationContext.resources
            .configuration
            .locales
            .let { locales ->
                if (locales.size() > 0) locales[0].toLanguageTag()
                else Locale.getDefault().toLanguageTag()
            }
        return AppLanguage.fromSystemLanguageTag(systemLanguageTag)
    }

    fun save(language: AppLanguage) {
        // apply() writes to disk asynchronously, but a following read() already sees the new
        // value.
        preferences.edit().putString(LANGUAGE_KEY, language.storageCode).apply()
    }

    private companion object {
        const val LANGUAGE_KEY = "app.selectedLanguage"
    }
}
