/*
 * Shows official recommendation cards in a two-column grid. It starts from initialCards and swaps
 * in a fresh list once the API call succeeds. A full-width header holds the card content and any
 * load error. Each cell takes its key, content type and body from helper objects built over the
 * same snapshot of the list. Opening a card first loads its bitmap at size 1024 in the screen's
 * scope. Only after that does it call onOpenCard.
 */
package com.android.inkako

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.launch

/** Every official recommendation in a grid; tapping a card loads its bitmap (or draws one) and hands it on. */
@Composable
internal fun OfficialRecommendDetailScreen(
    api: InkakoApi,
    initialCards: List<RemoteCard>,
    onOpenCard: (RemoteCard, Bitmap) -> Unit,
) {
    // This scope is tied to the composition, so loads that are still running are cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()
    // Seeding with initialCards means the grid has content before the reply arrives. A failed load
    // leaves this list in place.
    val cards = remember { mutableStateOf(initialCards) }
    val loading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        loading.value = true
        api.loadOfficialRecommendCards()
            .onSuccess { cards.value = it }
            .onFailure { errorMessage.value = it.message ?: "官网推荐加载失败" }
        loading.value = false
    }
    // The card opens only after loadRemoteCardBitmap returns. The click handler itself does not
    // wait for that.
    val openCard: (RemoteCard) -> Unit = { card -> scope.launch { onOpenCard(card, loadRemoteCardBitmap(api, card, 1024)) } }

    // Reading the list once keeps count, key, contentType and itemContent on the same snapshot,
    // even if a load finishes mid-frame.
    val list = cards.value
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().background(InkakoColors.background),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // maxLineSpan makes the header cover both columns, so it sits above the cards.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = InkakoColors.surface)) {
                Column {
                    // The helper returns a content lambda, which is invoked here with the Column's
                    // scope.
                    OfficialRecommendDetailCardContent(scope, api, cards, loading, errorMessage)(this)
                    errorMessage.value?.let { InkakoText(it, modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp), color = InkakoColors.danger, fontSize = 12.sp) }
                }
            }
        }
        // Cards follow the header. Their indexes count from 0 within this items block.
        items(
            count = list.size,
            key = OfficialRecommendItemKey(OfficialRecommendDetailRecommendIdentity(), list),
            contentType = OfficialRecommendItemContentType(OfficialRecommendNullContentType(), list),
            itemContent = { index -> OfficialRecommendGridItem(list, openCard)(this, index) },
        )
    }
}
