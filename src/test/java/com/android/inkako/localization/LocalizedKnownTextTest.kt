/*
 * Checks localizedKnownText: known Chinese source texts map to the chosen language, numbers and
 * other runtime parts are carried into templates, and the source comes back unchanged when nothing
 * matches.
 */
package com.android.inkako.localization

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalizedKnownTextTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun en(source: String) = context.localizedKnownText(source, AppLanguage.English)

    @Test
    fun exactTextIsReadInTheChosenLanguageAndChineseStaysAsWritten() {
        assertEquals("Delete", en("删除"))
        assertEquals("削除", context.localizedKnownText("删除", AppLanguage.Japanese))
        assertEquals("删除", context.localizedKnownText("删除", AppLanguage.SimplifiedChinese))
    }

    @Test
    fun numbersAreLookedUpAsLldTemplates() {
        assertEquals("12 messages in total", en("共 12 条消息"))
        // Only the numbers vary here: 12 and 40 are carried into the translated text in the same
        // place.
        assertEquals("不透明度 40%", context.localizedKnownText("透明度 40%", AppLanguage.Japanese))
        // "A0" holds a number too: both numbers fill the template in order.
        assertEquals("A0 basic device info is too short: 5", en("A0 基本设备信息长度不足：5"))
    }

    @Test
    fun aNumberFallsThroughToTheAtTemplateWhenNoLldOrDTemplateExists() {
        // Only "开发信息：%@" has a resource.
        assertEquals("Developer info: 133", en("开发信息：133"))
    }

    @Test
    fun runtimeTemplatesCaptureTextAndNumbers() {
        assertEquals("Nearby NDB device", en("附近 NDB 设备"))
        // A hex code and the numbers 2 and 5 are taken from the source and placed into the English
        // template.
        assertEquals("Sending 2/5: 00A4040000", en("正在发送 2/5: 00A4040000"))
        assertEquals(
            "Image end marker color mismatch: the device reported 3 colors, the connection uses 2/4 colors",
            en("图片结束标记颜色不匹配：设备返回 3 色，当前连接为 2/4 色"),
        )
    }

    @Test
    fun positionalPlaceholdersCaptureInTheOrderTheyAppear() {
        // The template names argument 2 first, yet the captures come back in order of appearance
        // in the text, 00A4 then 6A82, not sorted by index.
        assertEquals(listOf("00A4", "6A82"), iosTemplateArguments("命令 %2\$@ 响应状态异常：%1\$@", "命令 00A4 响应状态异常：6A82"))
    }

    @Test
    fun unknownAndBlankTextsFallBackToTheSource() {
        assertEquals("这段文字没有译文", en("这段文字没有译文"))
        // An empty or whitespace-only source comes back as is, spaces included.
        assertEquals("", en(""))
        assertEquals("  ", context.localizedKnownText("  ", AppLanguage.Japanese))
    }
}
