/*
 * Shows a message's title, time, optional image and body in a scrolling column, and marks the
 * message read once each time one is opened.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/** One message; opening an unread one marks it read on the server, then [onMarkedRead] runs. */
@Composable
internal fun MessageDetailScreen(
    api: InkakoApi,
    session: AndroidUserSession,
    message: RemoteUserMessage,
    onMarkedRead: () -> Unit,
) {
    // Keyed on the id, so it runs once per message and not again on recomposition. An already read
    // message sends nothing, and a failed mark is dropped without notice, so onMarkedRead runs
    // only on success.
    LaunchedEffect(message.id) {
        if (!message.isRead) markUserMessageReadResult(api, session, message).onSuccess { onMarkedRead() }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        InkakoText(message.title, color = InkakoColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        InkakoText(message.createdAt, color = InkakoColors.textMuted, fontSize = 12.sp)
        // The image is shown only when a URL is present, in a fixed 16:9 box.
        if (message.imageUrl.isNotBlank()) {
            RemoteBitmapImage(imageUrl = message.imageUrl, modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(14.dp)), contentDescription = message.title)
        }
        InkakoText(message.body, color = InkakoColors.textPrimary, fontSize = 15.sp, lineHeight = 22.sp)
    }
}
