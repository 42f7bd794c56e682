/*
 * Checks that a language saved through AppLanguagePreferences is what InkakoToast and
 * localizedString show: Chinese source texts come out in English or Japanese, and stay as written
 * for Simplified Chinese.
 */
package com.android.inkako.localization

import android.content.Context
import com.android.inkako.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppLanguageSwitchTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun resetRuntime() {
        // InkakoLanguageRuntime.current is global, so it is reset after each test to keep later
        // tests from running in another language.
        InkakoLanguageRuntime.current = AppLanguage.SimplifiedChinese
    }

    private fun toastFor(language: AppLanguage, source: String): String {
        // A fresh holder reads what was saved, as the app does at its next start.
        AppLanguagePreferences(context).save(language)
        InkakoLanguageRuntime.current = AppLanguagePreferences(context).read()
        InkakoToast.makeText(context, source, InkakoToast.LENGTH_SHORT).show()
        // Robolectric records toasts instead of drawing them, so the text that would be shown can
        // be read back.
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun switchingTheLanguageShowsTheTextsInThatLanguage() {
        assertEquals("Failed to create the album. Please try again later", toastFor(AppLanguage.English, "图册创建失败，请稍后重试"))
        assertEquals("すべてのアルバムを削除しました", toastFor(AppLanguage.Japanese, "已删除全部图册"))
        assertEquals("已删除全部图册", toastFor(AppLanguage.SimplifiedChinese, "已删除全部图册"))
        // localizedString takes the language as an argument, so it is checked apart from the saved
        // preference and the runtime setting.
        assertEquals("言語設定", context.localizedString(R.string.language_settings, AppLanguage.Japanese))
        assertEquals("Language settings", context.localizedString(R.string.language_settings, AppLanguage.English))
        assertEquals("语言设置", context.localizedString(R.string.language_settings, AppLanguage.SimplifiedChinese))
    }

    @Test
    fun withNothingSavedTheSystemLanguageDecides() {
        // Robolectric's default locale is en-US.
        assertEquals(AppLanguage.English, AppLanguagePreferences(context).read())
    }
}
