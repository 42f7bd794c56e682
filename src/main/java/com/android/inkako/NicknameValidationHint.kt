/*
 * Picks a one-line hint for the nickname field from its normalized text and length, and uses the
 * danger color only for a nickname that is too short.
 */
package com.android.inkako

import androidx.compose.runtime.Composable
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

@Composable
internal fun NicknameValidationHint(normalizedNickname: String, nicknameLength: Int) =
    InkakoText(
        when {
            // Emptiness is checked first, so an empty nickname gets the required message in
            // secondary color rather than the length warning.
            normalizedNickname.isEmpty() -> "昵称不能为空"
            // Length 1 lands here and is the only case drawn in the danger color; 2 or more falls
            // through to the usage note.
            nicknameLength < 2 -> "昵称至少需要 2 个字符"
            else -> "昵称会展示在账号页面和互动内容中"
        },
        color = if (normalizedNickname.isNotEmpty() && nicknameLength < 2) InkakoColors.danger else InkakoColors.textSecondary
    )
