/*
 * Provides two developer screens: a password gate and a settings editor. The gate compares the
 * typed text only when "确定" is pressed and flags a mismatch. The editor keeps every change in a
 * local DeveloperSettings draft, built up through copy(), and passes the draft to onSave. Two
 * private helpers, a switch row and a single-line field, make up the editor's rows.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.components.InkakoButton
import com.android.inkako.ui.theme.InkakoColors

/** Developer mode opens only with the developer password the settings store. */
@Composable
internal fun DeveloperPasswordScreen(expectedPassword: String, onUnlocked: () -> Unit) {
    // The typed text and the error flag are shared with DeveloperPasswordContent, which draws the
    // input.
    val password = remember { mutableStateOf("") }
    val isError = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .padding(16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(InkakoColors.surface),
    ) {
        DeveloperPasswordContent(password, isError)(this)
        // The check is an exact string comparison. A mismatch sets isError, and nothing in this
        // function clears it again.
        InkakoButton(
            text = "确定",
            onClick = { if (password.value == expectedPassword) onUnlocked() else isError.value = true },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        )
    }
}

/**
 * The title's weight(1f) takes the remaining width, which pushes the switch to the end of the row.
 */
@Composable
private fun DeveloperSwitch(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        InkakoText(title, modifier = Modifier.weight(1f), color = InkakoColors.textPrimary)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * The field is controlled: it shows only what value holds, so a keystroke that onChange ignores
 * leaves the text unchanged.
 */
@Composable
private fun DeveloperField(title: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { InkakoText(title, color = InkakoColors.textSecondary) },
        singleLine = true,
    )
}

/** Every developer setting, edited on a draft and stored together by "保存". */
@Composable
internal fun DeveloperScreen(settings: DeveloperSettings, onSave: (DeveloperSettings) -> Unit) {
    // The draft is remembered per settings object: when the caller passes new settings, the draft
    // restarts from them and unsaved edits are dropped.
    var draft by remember(settings) { mutableStateOf(settings) }
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each row swaps in a copy that changes one field; nothing reaches storage until onSave.
        DeveloperSwitch("开发者模式", draft.enabled) { draft = draft.copy(enabled = it) }
        DeveloperField("接口地址", draft.rootUrl) { draft = draft.copy(rootUrl = it) }
        DeveloperSwitch("账号系统", draft.accountSystemEnabled) { draft = draft.copy(accountSystemEnabled = it) }
        DeveloperSwitch("Google 登录", draft.googleLoginEnabled) { draft = draft.copy(googleLoginEnabled = it) }
        DeveloperField("Google Web Client ID", draft.googleWebClientId) { draft = draft.copy(googleWebClientId = it) }
        DeveloperSwitch("积分功能", draft.scoreFeatureEnabled) { draft = draft.copy(scoreFeatureEnabled = it) }
        DeveloperSwitch("我的消息入口", draft.messagesEntryEnabled) { draft = draft.copy(messagesEntryEnabled = it) }
        DeveloperSwitch("我的收藏入口", draft.favoritesEntryEnabled) { draft = draft.copy(favoritesEntryEnabled = it) }
        DeveloperSwitch("我的画册入口", draft.myGalleryEntryEnabled) { draft = draft.copy(myGalleryEntryEnabled = it) }
        DeveloperSwitch("云端图册入口", draft.cloudGalleryEntryEnabled) { draft = draft.copy(cloudGalleryEntryEnabled = it) }
        DeveloperSwitch("投屏记录入口", draft.castHistoryEntryEnabled) { draft = draft.copy(castHistoryEntryEnabled = it) }
        DeveloperSwitch("新手引导入口", draft.guideEntryEnabled) { draft = draft.copy(guideEntryEnabled = it) }
        DeveloperSwitch("画布收藏按钮", draft.canvasFavoriteButtonEnabled) { draft = draft.copy(canvasFavoriteButtonEnabled = it) }
        DeveloperSwitch("画布导出按钮", draft.canvasExportButtonEnabled) { draft = draft.copy(canvasExportButtonEnabled = it) }
        DeveloperSwitch("画布自由拖动", draft.canvasFreeDragEnabled) { draft = draft.copy(canvasFreeDragEnabled = it) }
        DeveloperSwitch("设备接口日志", draft.deviceApiLoggingEnabled) { draft = draft.copy(deviceApiLoggingEnabled = it) }
        DeveloperSwitch("光耀 NFC 设备", draft.guangyaoNfcDeviceSupportEnabled) { draft = draft.copy(guangyaoNfcDeviceSupportEnabled = it) }
        DeveloperSwitch("美凯 NFC 设备", draft.meikaiNfcDeviceSupportEnabled) { draft = draft.copy(meikaiNfcDeviceSupportEnabled = it) }
        DeveloperSwitch("佳显 NFC 设备", draft.jiaxianNfcDeviceSupportEnabled) { draft = draft.copy(jiaxianNfcDeviceSupportEnabled = it) }
        DeveloperField("首页显示模式", draft.homeDisplayMode) { draft = draft.copy(homeDisplayMode = it) }
        // Only input that parses as an Int updates the draft. Because the field shows
        // draft.sendRetryCount.toString(), typing "3a" leaves "3", and emptying the field does not
        // parse, so the old number stays.
        DeveloperField("发送重试次数", draft.sendRetryCount.toString()) { value ->
            value.toIntOrNull()?.let { draft = draft.copy(sendRetryCount = it) }
        }
        // The timeout uses the same parsing rule, in seconds; a negative number such as "-5"
        // parses and is accepted.
        DeveloperField("自动连接超时（秒）", draft.autoConnectTimeoutSeconds.toString()) { value ->
            value.toIntOrNull()?.let { draft = draft.copy(autoConnectTimeoutSeconds = it) }
        }
        InkakoText("主题颜色", color = InkakoColors.textPrimary, fontWeight = FontWeight.SemiBold)
        Row {
            // Each option is drawn in its own colour, and the option whose key matches the draft
            // is bold.
            themeColorOptions.forEach { option ->
                TextButton(onClick = { draft = draft.copy(themeColorKey = option.key) }) {
                    InkakoText(
                        option.name,
                        color = option.color,
                        fontWeight = if (draft.themeColorKey == option.key) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
        // The password is edited and saved with the other fields.
        DeveloperField("开发者密码", draft.developerPassword) { draft = draft.copy(developerPassword = it) }
        // onSave receives the whole draft, untouched fields included.
        InkakoButton(text = "保存", onClick = { onSave(draft) }, modifier = Modifier.fillMaxWidth())
    }
}
