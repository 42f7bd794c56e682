/*
 * Holds the settings menu, the language picker and the About page, built from SettingsRow and
 * plain columns. SettingsScreen only reports choices: each row hands an AppDestination to onOpen
 * and the logout button calls onLogout, leaving navigation to the caller. LanguageSettingsScreen
 * reads the current language and its setter from composition locals, so a choice goes straight to
 * whatever setter is provided above it.
 */
package com.android.inkako

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.AppLanguage
import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.LocalAppLanguage
import com.android.inkako.localization.LocalAppLanguageSetter
import com.android.inkako.localization.inkakoString
import com.android.inkako.ui.components.InkakoButton
import com.android.inkako.ui.components.InkakoButtonVariant
import com.android.inkako.ui.theme.InkakoColors

/**
 * A full-width tappable row with the title on the left and an optional value on the right. clip
 * comes before background and clickable, so both the fill and the touch ripple follow the 14 dp
 * corners. padding comes last, so the whole padded area responds to taps.
 */
@Composable
private fun SettingsRow(title: String, value: String = "", onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(InkakoColors.surface)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the remaining width, which pushes the value to the end of
        // the row.
        InkakoText(title, modifier = Modifier.weight(1f), color = InkakoColors.textPrimary, fontWeight = FontWeight.SemiBold)
        // A blank value, such as the default "", shows nothing at all.
        if (value.isNotBlank()) InkakoText(value, color = InkakoColors.textSecondary, fontSize = 13.sp)
    }
}

/** Settings: language, the two documents, About, developer mode, and logging out. */
@Composable
internal fun SettingsScreen(
    loggedIn: Boolean,
    developerEnabled: Boolean,
    onOpen: (AppDestination) -> Unit,
    onLogout: () -> Unit,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The value column shows the current language's native name.
        SettingsRow(inkakoString(R.string.language_settings), LocalAppLanguage.current.nativeName) { onOpen(AppDestination.LanguageSettings) }
        SettingsRow(AppDestination.UserAgreement.title) { onOpen(AppDestination.UserAgreement) }
        SettingsRow(AppDestination.PrivacyPolicy.title) { onOpen(AppDestination.PrivacyPolicy) }
        SettingsRow(inkakoString(R.string.about_title)) { onOpen(AppDestination.About) }
        // The row's title is always the Developer destination's. It opens the developer screen
        // when developer mode is on and the password screen otherwise.
        SettingsRow(AppDestination.Developer.title) {
            onOpen(if (developerEnabled) AppDestination.Developer else AppDestination.DeveloperPassword)
        }
        // The logout button appears only when loggedIn is true.
        if (loggedIn) {
            InkakoButton(text = "退出登录", onClick = onLogout, modifier = Modifier.fillMaxWidth(), variant = InkakoButtonVariant.Danger)
        }
    }
}

/** The three languages; choosing one stores it and shows it at once. */
@Composable
internal fun LanguageSettingsScreen() {
    val current = LocalAppLanguage.current
    val setLanguage = LocalAppLanguageSetter.current
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        InkakoText(inkakoString(R.string.select_language), color = InkakoColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        InkakoText(inkakoString(R.string.select_language_description), color = InkakoColors.textSecondary, fontSize = 13.sp)
        InkakoText(
            inkakoString(R.string.current_language) + ": " + current.nativeName,
            color = InkakoColors.textSecondary,
            fontSize = 13.sp,
        )
        // One row per AppLanguage entry, in declaration order. The current language shows the
        // "selected" string and every other one shows its display name. Tapping any row, the
        // current one included, calls the setter.
        AppLanguage.entries.forEach { language ->
            SettingsRow(
                title = language.nativeName,
                value = if (language == current) inkakoString(R.string.language_selected) else inkakoString(language.displayNameRes),
            ) { setLanguage(language) }
        }
    }
}

/** About: the app's marks, what it is, and its version. */
@Composable
internal fun AboutScreen() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon has no content description; the wordmark below carries the spoken name.
        Image(painterResource(R.drawable.app_icon), contentDescription = null, modifier = Modifier.size(72.dp))
        Image(painterResource(R.drawable.inkako_horizontal_wordmark), contentDescription = "Inkako", modifier = Modifier.height(28.dp))
        InkakoText(inkakoString(R.string.about_body), color = InkakoColors.textSecondary)
        // The version name from BuildConfig goes through formatAppVersionText, while the build
        // number below shows the raw VERSION_CODE.
        InkakoText(
            inkakoString(R.string.version) + " " + formatAppVersionText(BuildConfig.VERSION_NAME, null),
            color = InkakoColors.textPrimary,
        )
        InkakoText(
            inkakoString(R.string.app_build_number) + " " + BuildConfig.VERSION_CODE,
            color = InkakoColors.textMuted,
            fontSize = 13.sp,
        )
    }
}
