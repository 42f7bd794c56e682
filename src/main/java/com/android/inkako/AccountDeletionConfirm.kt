/*
 * Runs account deletion on the IO dispatcher, then updates Compose state: on success it hides the
 * confirm dialog, shows a toast and logs out; on failure it stores the message text.
 */
package com.android.inkako

import android.content.Context
import androidx.compose.runtime.MutableState
import com.android.inkako.localization.InkakoToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAccountRequest(
    api: InkakoApi,
    session: AndroidUserSession,
    deleting: MutableState<Boolean>,
    context: Context,
    onLogout: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
    errorMessage: MutableState<String>,
) {
    val result = withContext(Dispatchers.IO) { deleteAccountResult(api, session) }
    // Reset before either branch, so the deleting flag clears whether deletion succeeded or
    // failed.
    deleting.value = false
    result.onSuccess {
        showDeleteConfirm.value = false
        InkakoToast.makeText(context, "注销申请已提交", InkakoToast.LENGTH_SHORT).show()
        onLogout()
    }.onFailure {
        errorMessage.value = it.message ?: "账号注销失败"
    }
}
