/*
 * Renders the sign-in form and drives every request it makes against InkakoApi. The enabled
 * methods come from the bootstrap flags, one tab each. The chosen method, the typed account and
 * secret, a busy flag, a status message and the code-resend deadline live in remembered state. The
 * busy flag disables the tabs and all buttons while a code request or sign-in runs, and both kinds
 * of outcome write into the one message line at the bottom. A session reaches onSignedIn only when
 * it reports isLoggedIn; otherwise the form stays and shows a failure message.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Declaration order is the tab order and decides which enabled method is selected first.
 */
private enum class LoginMethod(val label: String) { Sms("短信验证码"), Email("邮箱验证码"), Password("账号密码") }

/**
 * Sign-in by SMS code, e-mail code or password, as far as the bootstrap enables each, and by Google when
 * [requestGoogleCredential] is given (the frame passes it only when Google sign-in is enabled).
 */
@Composable
internal fun LoginScreen(
    api: InkakoApi,
    bootstrap: RemoteAppBootstrap,
    onSignedIn: (AndroidUserSession) -> Unit,
    requestGoogleCredential: (suspend () -> GoogleCredentialPayload)? = null,
) {
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition from the bootstrap. With none enabled the list is empty and
    // the form shows no fields, only the Google button when it is offered.
    val methods = LoginMethod.values().filter {
        when (it) {
            LoginMethod.Sms -> bootstrap.smsLoginEnabled
            LoginMethod.Email -> bootstrap.emailLoginEnabled
            LoginMethod.Password -> bootstrap.passwordLoginEnabled
        }
    }
    // Starts on the first enabled method, or null when there is none; being remembered, it is
    // chosen once at first composition.
    var method by remember { mutableStateOf(methods.firstOrNull()) }
    var account by remember { mutableStateOf("") }
    var secret by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // The moment after which a new code may be requested; 0 until the first successful send.
    var retryAtMillis by remember { mutableLongStateOf(0L) }
    // A copy of the clock held in state, so the countdown label recomposes each time the loop
    // below advances it.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val remainingSeconds = remainingVerificationCodeSeconds(retryAtMillis, nowMillis)
    // Restarts whenever a send sets a new deadline. It refreshes the clock once a second until the
    // helper reports no seconds left, then stops; when the helper already reports zero, the loop
    // body never runs.
    LaunchedEffect(retryAtMillis) {
        nowMillis = System.currentTimeMillis()
        while (remainingVerificationCodeSeconds(retryAtMillis, nowMillis) > 0) {
            delay(1_000L)
            nowMillis = System.currentTimeMillis()
        }
    }

    // Shared by the method sign-in and Google: clears the message and marks busy before launching.
    // A thrown error shows its own message, falling back to a generic failure text when it has
    // none.
    fun signIn(block: suspend () -> AndroidUserSession) {
        busy = true
        message = ""
        scope.launch {
            runCatching { block() }
                .onSuccess { session -> if (session.isLoggedIn) onSignedIn(session) else message = "登录失败" }
                .onFailure { message = it.message ?: "登录失败" }
            // Reset after both outcomes, including after onSignedIn has run.
            busy = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        InkakoText("注册/登录", color = InkakoColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Switching method clears the secret and the message but keeps the account, so a
            // number or address typed once stays.
            methods.forEach { option ->
                TextButton(onClick = { method = option; secret = ""; message = "" }, enabled = !busy) {
                    InkakoText(option.label, color = if (option == method) InkakoColors.brand else InkakoColors.textSecondary, fontWeight = FontWeight.Bold)
                }
            }
        }
        val current = method
        if (current != null) {
            // The account is trimmed on every keystroke, so it never holds leading or trailing
            // spaces; its label and keyboard follow the method.
            OutlinedTextField(
                value = account,
                onValueChange = { account = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                label = { InkakoText(when (current) { LoginMethod.Sms -> "手机号"; LoginMethod.Email -> "邮箱"; LoginMethod.Password -> "账号" }) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = when (current) { LoginMethod.Sms -> KeyboardType.Phone; LoginMethod.Email -> KeyboardType.Email; LoginMethod.Password -> KeyboardType.Text }),
                shape = RoundedCornerShape(12.dp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // One field serves as the password or the received code; only the password is
                // masked.
                OutlinedTextField(
                    value = secret,
                    onValueChange = { secret = it },
                    modifier = Modifier.weight(1f),
                    label = { InkakoText(if (current == LoginMethod.Password) "密码" else "验证码") },
                    singleLine = true,
                    visualTransformation = if (current == LoginMethod.Password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(keyboardType = if (current == LoginMethod.Password) KeyboardType.Password else KeyboardType.Number),
                    shape = RoundedCornerShape(12.dp),
                )
                // Only the code methods get a send button. It needs a non-blank account and no
                // running countdown. After a successful send the server's message is shown, and
                // intervalSeconds sets the next allowed time, which the label counts down in
                // seconds.
                if (current != LoginMethod.Password) {
                    OutlinedButton(
                        onClick = {
                            busy = true
                            message = ""
                            scope.launch {
                                // Email is the only other method that reaches here, so anything
                                // not Sms sends an e-mail code.
                                runCatching { if (current == LoginMethod.Sms) api.sendSmsCode(account) else api.sendEmailCode(account) }
                                    .onSuccess {
                                        message = it.message
                                        retryAtMillis = verificationCodeRetryAtMillis(System.currentTimeMillis(), it.intervalSeconds)
                                    }
                                    .onFailure { message = it.message ?: "验证码发送失败" }
                                busy = false
                            }
                        },
                        modifier = Modifier.height(56.dp).padding(top = 6.dp),
                        enabled = !busy && account.isNotBlank() && remainingSeconds == 0,
                    ) {
                        InkakoText(if (remainingSeconds > 0) "${remainingSeconds}s" else "获取验证码")
                    }
                }
            }
            Button(
                onClick = {
                    signIn {
                        when (current) {
                            // Codes are trimmed before sending; the password goes as typed, since
                            // spaces may belong to it.
                            LoginMethod.Sms -> api.signInSms(account, secret.trim())
                            LoginMethod.Email -> api.signInEmail(account, secret.trim())
                            LoginMethod.Password -> api.signInAccount(account, secret)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !busy && account.isNotBlank() && secret.isNotBlank(),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
            ) {
                InkakoText(if (busy) "登录中..." else "登录", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
        // Shown whenever the frame supplies the credential request, even if no other method is
        // enabled. The credential is requested inside signIn, so its failure lands in the message
        // line too.
        if (requestGoogleCredential != null) {
            OutlinedButton(
                onClick = { signIn { api.signInGoogle(requestGoogleCredential()) } },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !busy,
                shape = RoundedCornerShape(15.dp),
            ) {
                InkakoText("使用 Google 登录", color = InkakoColors.textPrimary)
            }
        }
        // One line for both send results and sign-in errors; each new request clears it first.
        if (message.isNotBlank()) {
            InkakoText(message, color = InkakoColors.textSecondary, fontSize = 13.sp)
        }
    }
}
