package com.android.inkako

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.android.inkako.localization.AppLanguage
import com.android.inkako.localization.AppLanguagePreferences
import com.android.inkako.localization.InkakoLanguageRuntime
import com.android.inkako.localization.LocalAppLanguage
import com.android.inkako.localization.LocalAppLanguageSetter

/** Root composable that owns the locale state and installs it before rendering themed content. */
internal class OnCreateLocalizedContent(
    private val appLanguagePreferences: AppLanguagePreferences,
    private val initialAppLanguage: AppLanguage,
    private val activity: MainActivity,
    private val legalPageRootUrl: String?,
    private val privacyPreferences: SharedPreferences,
    private val consentAlreadyGranted: Boolean,
) {
    /**
     * initialAppLanguage is read only on first composition; a later value passed here does not
     * reset the remembered state.
     */
    @Composable
    /** Composable entry point. */
    operator fun invoke() {
        // Hold the user's selected locale in Compose state so changes recompose every consumer that reads it.
        val appLanguageState = remember { mutableStateOf(initialAppLanguage) }
        // Build the language setter once per preferences instance:
        // update Compose state, persist the choice, then push into InkakoLanguageRuntime.
        val updateAppLanguage = remember(appLanguagePreferences) {
            { selectedLanguage: AppLanguage ->
                appLanguageState.value = selectedLanguage
                // State is set before saving, so if save throws, the UI already shows the new
                // language while the runtime keeps the old one.
                appLanguagePreferences.save(selectedLanguage)
                InkakoLanguageRuntime.current = selectedLanguage
            }
        }

        // Provide both the current locale and the setter to every descendant composable.
        CompositionLocalProvider(
            LocalAppLanguage provides appLanguageState.value,
            LocalAppLanguageSetter provides updateAppLanguage,
        ) {
            // A new OnCreateThemedContent is built on every recomposition of this block and
            // invoked at once.
            OnCreateThemedContent(
                activity = activity,
                legalPageRootUrl = legalPageRootUrl,
                privacyPreferences = privacyPreferences,
                consentAlreadyGranted = consentAlreadyGranted,
            )()
        }
    }
}
