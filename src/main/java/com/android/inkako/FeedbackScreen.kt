/*
 * Collects a description and an optional contact in local state and posts them with the session
 * token, from a coroutine tied to this composable. A sending flag disables the button for the
 * length of the request. On success the returned text is shown and the description is cleared; on
 * failure the exception message or a fallback is shown. Editing the description clears the
 * previous result.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.launch

/** Sends a problem report with an optional contact; the server's answer is shown below. */
@Composable
internal fun FeedbackScreen(
    api: InkakoApi,
    session: AndroidUserSession,
) {
    val scope = rememberCoroutineScope()
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // Guards against duplicate submits: the button is disabled while this is true, and it is reset
    // after either outcome.
    var sending by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            value = content,
            onValueChange = { content = it; message = "" },
            modifier = Modifier.fillMaxWidth().height(180.dp),
            label = { InkakoText("问题描述") },
            shape = RoundedCornerShape(14.dp),
        )
        OutlinedTextField(
            value = contact,
            onValueChange = { contact = it },
            modifier = Modifier.fillMaxWidth(),
            label = { InkakoText("联系方式（选填）") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        Button(
            onClick = {
                sending = true
                scope.launch {
                    // Both fields are trimmed before sending. The enabled check below means the
                    // trimmed content is never empty at click time. On success only the
                    // description is cleared, so the contact stays for the next report.
                    runCatching { api.submitFeedback(content.trim(), contact.trim(), session.token) }
                        .onSuccess { message = it; content = "" }
                        .onFailure { message = it.message ?: "提交失败" }
                    // Runs after both branches, so the button re-enables whether the request
                    // returned or threw.
                    sending = false
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !sending && content.isNotBlank(),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
        ) {
            InkakoText(if (sending) "提交中..." else "提交反馈", color = Color.White, fontWeight = FontWeight.Bold)
        }
        // A blank message shows nothing, including a blank reply from the server.
        if (message.isNotBlank()) InkakoText(message, color = InkakoColors.textSecondary, fontSize = 13.sp)
    }
}
