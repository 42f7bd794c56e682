/*
 * Shows the signed-in user's messages as one lazy list: a header card, an error line when there is
 * one, a card per message, and a load-more button while fewer messages are held than the reported
 * total. The counts, flags, page and list all live in remembered states created here. The same
 * state objects are handed both to loadMessages, through the load lambda, and to the header
 * content. A reset load runs on entry and again whenever session.token changes; later pages are
 * asked for only by the load-more button.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/** The user's messages: the header with counts, refresh and mark-all-read, then the list with paging. */
@Composable
internal fun MessagesScreen(
    api: InkakoApi,
    session: AndroidUserSession,
    onUnreadCountChange: (Int) -> Unit,
    onOpenMessage: (RemoteUserMessage) -> Unit,
) {
    // Tied to this screen's place in the composition, so work the callees start in it is cancelled
    // when the screen leaves.
    val scope = rememberCoroutineScope()
    // Remembered without keys: these values survive recomposition but start over (zero counts,
    // page 1, empty list) each time the screen enters the composition.
    val unreadCount = remember { mutableStateOf(0) }
    val total = remember { mutableStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val page = remember { mutableStateOf(1) }
    val messages = remember { mutableStateOf<List<RemoteUserMessage>>(emptyList()) }
    // The flag goes straight through as loadMessages' reset argument: true from the entry effect,
    // false from the load-more button.
    val load = { reset: Boolean ->
        loadMessages(session, scope, loading, loadingMore, errorMessage, page, api, onUnreadCountChange, messages, total, unreadCount, reset)
    }
    // Keyed on the token, so a new session triggers a fresh reset load.
    LaunchedEffect(session.token) { load(true) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = InkakoColors.surface)) {
                UserMessagesColumnContent(session, scope, api, onUnreadCountChange, unreadCount, total, loading, loadingMore, errorMessage, page, messages)
            }
        }
        // Uses isNotBlank, so an empty or whitespace-only message shows no line.
        if (errorMessage.value.isNotBlank()) {
            item { InkakoText(errorMessage.value, color = InkakoColors.danger, fontSize = 13.sp) }
        }
        // Compose's lazy list rejects two items with the same key, so message ids must be unique
        // within the list.
        items(messages.value, key = { it.id }) { message ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onOpenMessage(message) },
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = InkakoColors.surface),
            ) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The unread dot uses the danger colour until isRead, then the border colour.
                    Box(modifier = Modifier.size(8.dp).background(if (message.isRead) InkakoColors.border else InkakoColors.danger, CircleShape))
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        InkakoText(message.title, color = InkakoColors.textPrimary, fontWeight = if (message.isRead) FontWeight.Normal else FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        InkakoText(message.body, color = InkakoColors.textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        InkakoText(message.createdAt, color = InkakoColors.textMuted, fontSize = 11.sp)
                    }
                }
            }
        }
        // For example, a total of 45 with 20 held shows the button; with 45 held, or with a total
        // of 0 and no messages, it is gone.
        if (messages.value.size < total.value) {
            item {
                // Disabled during either kind of load, so no page request starts while another is
                // running. LoadMoreButtonLabel returns a composable that runs in the button's row
                // scope.
                OutlinedButton(onClick = { load(false) }, enabled = !loadingMore.value && !loading.value, modifier = Modifier.fillMaxWidth(), content = { LoadMoreButtonLabel(loadingMore)(this) })
            }
        }
    }
}
