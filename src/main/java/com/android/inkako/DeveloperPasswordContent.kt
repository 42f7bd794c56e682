/*
 * Draws the body of a developer password prompt: a bold heading, a masked single-line field, and
 * an error line. The password text and error flag are MutableStates passed in from outside, so the
 * owner checks the entered value and sets isError. This content only reads the flag, and clears it
 * whenever the user types.
 */
package com.android.inkako

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal class DeveloperPasswordContent(
    private val password: androidx.compose.runtime.MutableState<String>,
    private val isError: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(cardScope: androidx.compose.foundation.layout.ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            InkakoText("请输入开发者密码", color = InkakoColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // PasswordVisualTransformation only masks what is displayed; password.value still
            // holds the text as typed.
            OutlinedTextField(
                value = password.value,
                onValueChange = remember(password, isError) {
                    { value: String ->
                        password.value = value
                        // Any edit clears the error, so the red message and the field's error
                        // styling vanish as soon as the user starts correcting.
                        isError.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { InkakoText("开发者密码", color = InkakoColors.textSecondary) },
                isError = isError.value,
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            // This reads the same flag as the field's isError, so the message and the field's
            // error outline appear and clear together.
            if (isError.value) {
                InkakoText("密码错误，请重试", color = InkakoColors.danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
