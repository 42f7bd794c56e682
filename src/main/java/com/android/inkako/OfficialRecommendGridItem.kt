/*
 * Draws one cell of a lazy grid. The index picks a card from items, and the card is shown as a
 * rounded, flat, clickable surface filled with its remote image. Tapping the cell hands that card
 * to onOpenCard.
 */
package com.android.inkako

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.android.inkako.ui.theme.InkakoColors

internal class OfficialRecommendGridItem(
    private val items: List<RemoteCard>,
    private val onOpenCard: (RemoteCard) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must fall inside items, so the grid's item count has to match items.size.
        val card = items[index]
        Card(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.82f)
                    .clickable { onOpenCard(card) },
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = InkakoColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            RemoteBitmapImage(
                imageUrl = card.imageUrl,
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)),
                contentDescription = card.title.ifBlank { "官网推荐" },
            )
        }
    }
}
