/*
 * Shows the caller-owned favourite list as a lazy column. Each row has a thumbnail, a title button
 * that opens the card, and an unfavourite button. The list lives in a MutableState passed in by
 * the caller. Unfavouriting writes to the store and replaces that state with a fresh read, which
 * also updates anything else observing the same holder.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/** The favourite cards and canvases, newest first; a card opens in the canvas editor. */
@Composable
internal fun FavoritesScreen(
    store: InkakoStore,
    favoriteCards: MutableState<List<RemoteCard>>,
    onOpenCard: (RemoteCard) -> Unit,
) {
    // With no favourites, only the placeholder text is drawn and the function returns early, so no
    // LazyColumn is composed.
    if (favoriteCards.value.isEmpty()) {
        InkakoText("还没有收藏", modifier = Modifier.padding(16.dp), color = InkakoColors.textSecondary, fontSize = 13.sp)
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Rows are keyed by favoriteKey so each row's state stays with its card when another card
        // is removed. LazyColumn throws if two cards share a key.
        items(favoriteCards.value, key = { it.favoriteKey }) { card ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(InkakoColors.surface)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                RemoteBitmapImage(imageUrl = card.imageUrl, modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)))
                // The weighted column gives the title the remaining width, which keeps the
                // unfavourite button at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    TextButton(onClick = { onOpenCard(card) }) {
                        InkakoText(card.title, color = InkakoColors.textPrimary, fontWeight = FontWeight.SemiBold)
                    }
                }
                // The store is toggled and then re-read, instead of the card being dropped
                // locally. The row disappears only if the store no longer returns that card.
                TextButton(
                    onClick = {
                        store.toggleFavoriteCard(card)
                        favoriteCards.value = store.readFavoriteCards()
                    },
                    content = ButtonLabels.unfavorite,
                )
            }
        }
    }
}
