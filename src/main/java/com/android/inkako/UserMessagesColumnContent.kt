/*
 * The header row of a user message panel shows unread and total counts and offers refresh and
 * mark-all-read buttons. All list, paging, count, loading and error state lives in MutableState
 * holders owned by the caller, which both the row and loadMessages read and write. Each button
 * ends in loadMessages with reset true: it sets a loading flag, fetches one page on the IO
 * dispatcher, then writes the results into those holders and clears the flags.
 */
package com.android.inkako

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own, so recomposition follows whatever loadMessages or the caller writes
 * into the passed holders.
 */
@Composable
internal fun ColumnScope.UserMessagesColumnContent(
    session: AndroidUserSession,
    scope: CoroutineScope,
    api: InkakoApi,
    onUnreadCountChange: (Int) -> Unit,
    unreadCount: MutableState<Int>,
    total: MutableState<Int>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    page: MutableState<Int>,
    messages: MutableState<List<RemoteUserMessage>>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ProfileEntryIcon(ProfileIcon.Messages, Color(0xFFE84B5F))
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // A positive unread count picks the interpolated string, so 3 shows the number 3; zero
            // or below shows the fixed all-read string.
            InkakoText(
                text = if (unreadCount.value > 0) {
                    "${unreadCount.value} 条未读消息"
                } else {
                    "消息都已读"
                },
                color = InkakoColors.textPrimary,
                fontWeight = FontWeight.Bold
            )
            // Same choice on total: 12 is interpolated into the count string, and 0 shows the
            // empty-list string.
            InkakoText(
                text = if (total.value > 0) "共 ${total.value} 条消息" else "暂无消息",
                color = InkakoColors.textSecondary,
                fontSize = 12.sp
            )
        }
        // Refresh reloads from page 1 and replaces the list. It is disabled while loading.value is
        // true, so it cannot start a second first-page load during one, though loadingMore is not
        // checked.
        TextButton(
            onClick = {
                loadMessages(
                    session = session,
                    scope = scope,
                    loading = loading,
                    loadingMore = loadingMore,
                    errorMessage = errorMessage,
                    page = page,
                    api = api,
                    onUnreadCountChange = onUnreadCountChange,
                    messages = messages,
                    total = total,
                    unreadCount = unreadCount,
                    reset = true
                )
            },
            enabled = !loading.value
        ) {
            InkakoText(stringResource(R.string.dashboard_refresh))
        }
        // Enabled only while the last loaded unread count is above zero.
        TextButton(
            onClick = {
                // Mark everything read off the main thread, then reload from the first page
                scope.launch {
                    // The helper returns a Result, so a failed call is handled below rather than
                    // thrown inside the coroutine.
                    val result = withContext(Dispatchers.IO) { markAllUserMessagesReadResult(api, session) }
                    result.onSuccess {
                        loadMessages(
                            session = session,
                            scope = scope,
                            loading = loading,
                            loadingMore = loadingMore,
                            errorMessage = errorMessage,
                            page = page,
                            api = api,
                            onUnreadCountChange = onUnreadCountChange,
                            messages = messages,
                            total = total,
                            unreadCount = unreadCount,
                            reset = true
                        )
                    }.onFailure {
                        // When the exception carries no message, a fixed fallback string is shown
                        // instead.
                        errorMessage.value = it.message ?: "操作失败"
                    }
                }
            },
            enabled = unreadCount.value > 0
        ) {
            InkakoText(stringResource(R.string.messages_mark_all_read))
        }
    }
}

// Loads the first page again (reset) or the page after the current one, and publishes the counts.
internal fun loadMessages(
    session: AndroidUserSession,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    page: MutableState<Int>,
    api: InkakoApi,
    onUnreadCountChange: (Int) -> Unit,
    messages: MutableState<List<RemoteUserMessage>>,
    total: MutableState<Int>,
    unreadCount: MutableState<Int>,
    reset: Boolean
) {
    // With reset false and page.value 2 the request asks for page 3; with reset true it always
    // asks for page 1.
    val nextPage = if (reset) 1 else page.value + 1
    // Only the flag matching the kind of load is raised, so the UI can tell a full reload from an
    // append.
    if (reset) loading.value = true else loadingMore.value = true
    // The old error is cleared before the request starts, so a stale message is not shown next to
    // fresh results.
    errorMessage.value = ""
    scope.launch {
        // runCatching turns any exception from userMessages into a Result, so a network failure
        // reaches onFailure.
        val result = withContext(Dispatchers.IO) { runCatching { api.userMessages(session.token, nextPage) } }
        // An append drops duplicate ids and keeps the first copy, so ids [1,2] plus loaded [2,3]
        // give [1,2,3]. page is taken from the response, not from nextPage.
        result.onSuccess { loaded ->
            messages.value = if (reset) loaded.items else (messages.value + loaded.items).distinctBy { it.id }
            page.value = loaded.page
            total.value = loaded.total
            unreadCount.value = loaded.unreadCount
            // The caller's callback gets the same unread count as the local holder, keeping both
            // in step.
            onUnreadCountChange(loaded.unreadCount)
        }.onFailure {
            errorMessage.value = it.message ?: "消息加载失败"
        }
        // Both flags are cleared after success or failure, whichever one was raised.
        loading.value = false
        loadingMore.value = false
    }
}
