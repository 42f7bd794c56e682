/*
 * Tests the start-up flow through AppDriver: the privacy consent gate, tab and back navigation,
 * the NFC screen on a device without NFC hardware, and the language and developer root URL
 * settings. Each test calls prepare first; the last two restart the activity to show that the
 * stored values carry over.
 */
package com.android.inkako

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.inkako.localization.AppLanguage
import com.android.inkako.localization.AppLanguagePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A getter, so each read opens the same preferences file that the gate and prepare write.
     */
    private val consentPrefs get() = AppDriver.context.getSharedPreferences("inkako_privacy_consent", Context.MODE_PRIVATE)

    @Test
    fun freshInstallShowsTheConsentGateAndAcceptingShowsTheHomeFrame() {
        // Without consent no accepted version is stored, so the gate shows instead of the home
        // frame.
        AppDriver.prepare(consented = false)
        val app = AppDriver.start()
        assertTrue(app.hasText("隐私保护说明"))
        assertFalse(app.hasText("首页"))
        // Each document opens in the card; its header and bottom buttons both return to the summary.
        app.click("隐私政策")
        assertFalse(app.hasText("隐私保护说明"))
        // The first 返回 is the card header's; clickLast below takes the bottom button.
        app.click("返回")
        app.click("用户协议")
        app.clickLast("返回")
        app.click("同意")
        // Accepting stores version 2, the same value that prepare writes for a returning user.
        assertEquals(2, consentPrefs.getInt("accepted_policy_version", 0))
        assertFalse(app.hasText("隐私保护说明"))
        assertTrue(app.hasText("首页"))
    }

    @Test
    fun decliningFinishesTheActivity() {
        AppDriver.prepare(consented = false)
        // Stored before start, so the gate shows in English.
        AppLanguagePreferences(AppDriver.context).save(AppLanguage.English)
        val app = AppDriver.start()
        listOf("User agreement", "Privacy policy", "Agree").forEach { assertTrue(it, app.hasText(it)) }
        app.click("Decline")
        assertTrue(app.activity.isFinishing)
        // Declining stores nothing, so the read falls back to its default of 0.
        assertEquals(0, consentPrefs.getInt("accepted_policy_version", 0))
    }

    @Test
    fun storedAcceptanceSkipsTheGate() {
        // The default consented value of true skips the gate.
        AppDriver.prepare()
        val app = AppDriver.start()
        assertFalse(app.hasText("隐私保护说明"))
        assertTrue(app.hasText("首页"))
    }

    @Test
    fun aPhoneWithoutNfcHardwareShowsNfcUnavailableAndCannotScan() {
        AppDriver.prepare()
        val app = AppDriver.start()
        app.click("连接设备")
        app.click("添加 NFC 设备")
        // In this test the device has no NFC hardware, as the shown message states.
        assertTrue(app.hasText("这台 Android 设备没有可用的 NFC 硬件。"))
        // The connect button stays disabled: its Disabled property is present.
        assertNotNull(app.clickableWith("连接 NFC 设备")?.config?.getOrNull(SemanticsProperties.Disabled))
    }

    @Test
    fun tabsAndBackNavigate() {
        AppDriver.prepare()
        val app = AppDriver.start()
        app.click("我的")
        app.click("设置")
        assertTrue(app.hasText("语言设置"))
        assertFalse(app.hasText("首页"))
        // Back from settings returns to the profile tab, not to home.
        app.back()
        assertTrue(app.hasText("问题反馈"))
        assertTrue(app.hasText("首页"))
    }

    @Test
    fun switchingTheLanguageIsStoredAndShown() {
        AppDriver.prepare()
        val app = AppDriver.start()
        app.click("我的")
        app.click("设置")
        app.click("语言设置")
        app.click("English")
        assertEquals(AppLanguage.English, AppLanguagePreferences(AppDriver.context).read())
        // Shown at once: the screen's texts are English now.
        assertTrue(app.hasText("Language settings"))
        assertFalse(app.hasText("语言设置"))
        app.click("日本語")
        // Restarts with Japanese stored, so the next start uses Japanese labels.
        app.controller.pause().stop().destroy()
        // And after a restart; choosing Chinese brings the source texts back.
        val next = AppDriver.start()
        next.click("マイページ")
        next.click("設定")
        next.click("言語設定")
        assertTrue(next.hasText("言語を選択"))
        next.click("简体中文")
        assertTrue(next.hasText("选择语言"))
        assertEquals(AppLanguage.SimplifiedChinese, AppLanguagePreferences(AppDriver.context).read())
    }

    @Test
    fun developerRootUrlIsStoredAndReadByTheNextStart() {
        AppDriver.prepare()
        val app = AppDriver.start()
        app.click("我的")
        app.click("设置")
        app.click("开发者模式")
        // Confirms turning on developer mode, which opens the field for the root URL.
        app.click("确定")
        app.type("接口地址", "http://127.0.0.1:8765/")
        app.click("保存")
        app.controller.pause().stop().destroy()
        val next = AppDriver.start()
        // Read from the store through the new activity, so it proves the value was persisted.
        assertEquals("http://127.0.0.1:8765/", InkakoStore(next.activity).readDeveloperSettings().rootUrl)
        // Developer mode stays on, so Settings opens the developer screen with the stored root.
        next.click("我的")
        next.click("设置")
        next.click("开发者模式")
        assertTrue(next.hasText("http://127.0.0.1:8765/"))
    }
}
