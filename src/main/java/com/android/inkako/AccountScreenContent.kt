/*
 * Shows the account-deletion confirmation: a text field for the confirmation phrase and a row with
 * cancel and confirm buttons. All state is held in MutableState objects owned by the caller, so
 * both the screen and the background request read and write the same values. Confirming sets
 * deleting, which disables both buttons, and then launches deleteAccountRequest on the given
 * scope.
 */
package com.android.inkako

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Marks the deletion as running and sends the request in the background.
private fun confirmAccountDeletion(scope: CoroutineScope, deleting: MutableState<Boolean>, api: InkakoApi, session: AndroidUserSession, context: Context, onLogout: () -> Unit, showDeleteConfirm: MutableState<Boolean>, errorMessage: MutableState<String>) {
    // Set before launching so that the next recomposition disables both buttons, which stops a
    // second tap from starting another request. This function never sets it back to false.
    deleting.value = true
    // The coroutine gets every piece of state the screen uses, including the dialog flag and the
    // error message.
    scope.launch { deleteAccountRequest(api = api, session = session, deleting = deleting, context = context, onLogout = onLogout, showDeleteConfirm = showDeleteConfirm, errorMessage = errorMessage) }
}

@Composable
internal fun ColumnScope.AccountScreenContent(deleteConfirmText: MutableState<String>, showDeleteConfirm: MutableState<Boolean>, scope: CoroutineScope, api: InkakoApi, session: AndroidUserSession, context: Context, onLogout: () -> Unit, deleting: MutableState<Boolean>, errorMessage: MutableState<String>) {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        InkakoText(text = "确认注销账号", color = InkakoColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        InkakoText(text = "注销申请提交后账号会进入 3 天冷静期，期间重新登录可取消申请。请输入“注销账号”确认。", color = InkakoColors.textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
        // The field is controlled: each keystroke is stored in the caller-owned deleteConfirmText,
        // which the confirm button's enabled check reads on the next recomposition.
        OutlinedTextField(
            value = deleteConfirmText.value,
            onValueChange = { deleteConfirmText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { InkakoText("确认文字") },
            placeholder = { InkakoText("注销账号") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        // Both buttons take equal width through weight 1f. The confirm check trims the input
        // first, so " 注销账号 " with spaces around it still enables the button.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cancel only hides the dialog and leaves the typed text in place. It is disabled
            // while deleting, so the dialog cannot be dismissed during a request.
            TextButton(onClick = { showDeleteConfirm.value = false }, modifier = Modifier.weight(1f), enabled = !deleting.value) {
                InkakoText("取消")
            }
            // Only enabled once the exact confirmation phrase has been typed.
            Button(
                onClick = { confirmAccountDeletion(scope, deleting, api, session, context, onLogout, showDeleteConfirm, errorMessage) },
                modifier = Modifier.weight(1f),
                enabled = !deleting.value && deleteConfirmText.value.trim() == "注销账号",
                colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.danger)
            ) {
                InkakoText("确认注销")
            }
        }
    }
}
