/*
 * Renders the nickname editing card and saves the nickname through the API. The caller owns the
 * draft, message and saving states and computes validity, change detection, the normalized
 * nickname and its length; this composable only reads those values. Typing writes cleaned text
 * into the draft and clears both messages. Saving runs on the given scope: on success the draft
 * takes the server's nickname, the new session is passed upward and profile completion is
 * recorded; on failure an error message is shown.
 */
package com.android.inkako

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.inkako.localization.InkakoText

import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every MutableState parameter is written here, and the caller reads these writes on its next
 * recomposition.
 */
@Composable
internal fun ColumnScope.AccountProfileEditCardContent(
    nicknameDraft: MutableState<String>,
    statusMessage: MutableState<String>,
    errorMessage: MutableState<String>,
    nicknameValid: Boolean,
    nicknameChanged: Boolean,
    avatarBusy: Boolean,
    isSavingProfile: MutableState<Boolean>,
    scope: CoroutineScope,
    api: InkakoApi,
    session: AndroidUserSession,
    normalizedNickname: String,
    onSessionUpdated: (AndroidUserSession) -> Unit,
    nicknameLength: Int,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        InkakoText(
            text = "账号名称",
            color = InkakoColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        // Line breaks become spaces before the cut. For example, pasted text of 26 code points
        // keeps its first 24, with the count shown on the right.
        OutlinedTextField(
            value = nicknameDraft.value,
            onValueChange = { next: String ->
                // Keeps the nickname on a single line and within 24 code points.
                nicknameDraft.value = next.replace('\n', ' ').replace('\r', ' ').limitProfileCodePoints(24)
                statusMessage.value = ""
                errorMessage.value = ""
            },
            modifier = Modifier.fillMaxWidth(),
            label = { InkakoText(text = "账号名称") },
            placeholder = { InkakoText(text = "请输入账号名称") },
            trailingIcon = {
                InkakoText(
                    text = "$nicknameLength/24",
                    color = InkakoColors.textSecondary,
                    fontSize = 12.sp,
                )
            },
            supportingText = {
                InkakoText(
                    text = if (nicknameLength == 0) "" else normalizedNickname,
                    color = InkakoColors.textSecondary,
                    fontSize = 12.sp,
                )
            },
            isError = false,
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        // avatarBusy only disables the button; the click handler checks the other three conditions
        // again.
        val enabled = nicknameValid && nicknameChanged && !isSavingProfile.value && !avatarBusy
        Button(
            onClick = {
                if (nicknameValid && nicknameChanged && !isSavingProfile.value) {
                    // The flag is set before launching, so a second click that lands before
                    // recomposition fails the guard.
                    isSavingProfile.value = true
                    statusMessage.value = ""
                    errorMessage.value = ""
                    scope.launch {
                        // runCatching turns any exception thrown by updateProfile into a failed
                        // result instead of letting it escape the coroutine.
                        val result = runCatching { api.updateProfile(session.token, normalizedNickname) }
                        // Exactly one of this branch and the failure branch below runs.
                        result.getOrNull()?.let { updated ->
                            nicknameDraft.value = updated.nickname
                            onSessionUpdated(updated)
                            statusMessage.value = "账号名称已更新"
                            // This call receives the session passed into this composable, not the
                            // updated one.
                            recordProfileCompleted(scope, api, session)
                        }
                        result.exceptionOrNull()?.let { error ->
                            val message = error.message
                            // If the exception has no message, the text falls back to the
                            // network-error wording.
                            errorMessage.value = "账号名称保存失败：${message ?: "网络异常"}"
                        }
                        // The flag is reset after either branch, so the button enables again after
                        // both success and failure.
                        isSavingProfile.value = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = enabled,
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
        ) {
            // The label follows the saving flag, so it changes back once the coroutine resets it.
            InkakoText(
                text = if (isSavingProfile.value) "保存中..." else "保存账号名称",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// Cuts the text after max Unicode code points, so a surrogate pair is never split.
private fun String.limitProfileCodePoints(max: Int): String {
    // codePointCount counts a surrogate pair as one, so text of 24 or fewer code points comes back
    // unchanged. At 25, offsetByCodePoints gives the char index just past the 24th code point.
    if (codePointCount(0, length) <= max) return this
    return substring(0, offsetByCodePoints(0, max))
}
