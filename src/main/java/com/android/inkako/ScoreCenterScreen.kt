/*
 * Shows the points balance in a brand card, with a paged, keyed list of score log entries below
 * it, fetched through loadScoreLogPage. All screen state lives in remembered MutableStates. Apart
 * from balance starting at session.score, loadPage is the only code that writes logs, page, total
 * and balance. The first page loads when the session token is first seen or changes. A load-more
 * button asks for page.value + 1 while fewer entries are shown than the server's total.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.launch

/** The points balance and its log, 20 entries a page. */
@Composable
internal fun ScoreCenterScreen(
    api: InkakoApi,
    session: AndroidUserSession,
) {
    val scope = rememberCoroutineScope()
    // The session's score fills the card until the first page reports its own balance.
    val balance = remember { mutableStateOf(session.score) }
    val logs = remember { mutableStateOf<List<RemoteScoreLog>>(emptyList()) }
    val page = remember { mutableStateOf(0) }
    val total = remember { mutableStateOf(0) }
    val loadingMore = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // loadingMore is set before the launch, so the load-more button is disabled for the whole
    // request. It is cleared after either outcome, so a failure does not leave the button stuck.
    fun loadPage(next: Int) {
        loadingMore.value = true
        errorMessage.value = ""
        scope.launch {
            loadScoreLogPage(api, session, next)
                .onSuccess { loaded ->
                    logs.value = if (next == 1) loaded.items else (logs.value + loaded.items).distinctBy { it.id }
                    // The page number is taken from the response rather than from next.
                    page.value = loaded.page
                    total.value = loaded.total
                    balance.value = loaded.balance
                }
                .onFailure { error ->
                    errorMessage.value = error.message ?: "积分记录加载失败"
                    // On failure the list, page and total are left as they were. The balance is
                    // refreshed through fallbackScore and is kept unchanged when that returns
                    // null.
                    fallbackScore(api, session)?.let { balance.value = it }
                }
            loadingMore.value = false
        }
    }
    // Keyed on the token, so a new session reloads from page 1, which replaces the old entries.
    LaunchedEffect(session.token) { loadPage(1) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = InkakoColors.brand)) {
                Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                    InkakoText("当前积分", color = androidx.compose.ui.graphics.Color.White, fontSize = 13.sp)
                    InkakoText("${balance.value}", color = androidx.compose.ui.graphics.Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        if (errorMessage.value.isNotBlank()) {
            item { InkakoText(errorMessage.value, color = InkakoColors.danger, fontSize = 13.sp) }
        }
        items(logs.value, key = { it.id }) { log ->
            Row(modifier = Modifier.fillMaxWidth().background(InkakoColors.surface, RoundedCornerShape(14.dp)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    InkakoText(log.reason.ifBlank { log.scene }, color = InkakoColors.textPrimary, fontWeight = FontWeight.Bold)
                    InkakoText(log.createdAt, color = InkakoColors.textMuted, fontSize = 11.sp)
                }
                InkakoText(
                    if (log.changeAmount >= 0) "+${log.changeAmount}" else "${log.changeAmount}",
                    color = if (log.changeAmount >= 0) InkakoColors.success else InkakoColors.danger,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // For example, 20 entries shown of a total of 45 shows the button. total stays 0 until a
        // page succeeds, so the button never shows before then.
        if (logs.value.size < total.value) {
            item {
                OutlinedButton(onClick = { loadPage(page.value + 1) }, enabled = !loadingMore.value, modifier = Modifier.fillMaxWidth(), content = { LoadMoreButtonLabel(loadingMore)(this) })
            }
        }
    }
}
