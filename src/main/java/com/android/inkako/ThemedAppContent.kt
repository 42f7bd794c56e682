package com.android.inkako

import android.content.SharedPreferences
import androidx.compose.runtime.Composable

/**
 * Themed body of the activity: the consent gate, the NFC bridge and the app, all in
 * [MainActivityContent]. A missing root URL becomes an empty one.
 */
@Composable
internal fun ThemedAppContent(
    activity: MainActivity,
    legalPageRootUrl: String?,
    privacyPreferences: SharedPreferences,
    consentAlreadyGranted: Boolean,
) {
    MainActivityContent(
        activity = activity,
        legalPageRootUrl = legalPageRootUrl.orEmpty(),
        privacyPreferences = privacyPreferences,
        consentAlreadyGranted = consentAlreadyGranted,
    )()
}
