package com.android.inkako

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import com.android.inkako.ui.theme.InkakoTheme

/** Entry composable that applies the app theme and delegates to [ThemedAppContent]. */
internal class OnCreateThemedContent(
    private val activity: MainActivity,
    private val legalPageRootUrl: String?,
    private val privacyPreferences: SharedPreferences,
    private val consentAlreadyGranted: Boolean,
) {
    /** Composable entry point invoked from [OnCreateLocalizedContent]. */
    @Composable
    operator fun invoke() {
        // The theme wraps ThemedAppContent, so every descendant reads theme values from
        // InkakoTheme; the constructor arguments pass through unchanged.
        InkakoTheme {
            ThemedAppContent(
                activity = activity,
                legalPageRootUrl = legalPageRootUrl,
                privacyPreferences = privacyPreferences,
                consentAlreadyGranted = consentAlreadyGranted,
            )
        }
    }
}
