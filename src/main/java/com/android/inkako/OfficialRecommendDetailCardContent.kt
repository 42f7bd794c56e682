/*
 * Draws the header row of the official recommendation detail card, with a star icon, a line of
 * guidance text and a refresh button. The class is a composable lambda over ColumnScope, so it can
 * fill a column content slot. The card list, loading flag and error message are state holders that
 * the caller owns and shares with this row. Pressing the button passes them to loadCards, which
 * starts the fetch in the given scope and writes the result back into those holders.
 */
package com.android.inkako

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OfficialRecommendDetailCardContent(
    private val scope: CoroutineScope,
    private val api: InkakoApi,
    private val cards: MutableState<List<RemoteCard>>,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Filled.Stars,
                contentDescription = null,
                tint = InkakoColors.brand,
                modifier = Modifier.size(22.dp),
            )
            InkakoText(
                "这里汇总官网推荐的所有图片，点击图片可直接进入创作。",
                modifier = Modifier.weight(1f),
                color = InkakoColors.textSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            TextButton(
                onClick = { loadCards(scope, loading, errorMessage, api, cards) },
                enabled = !loading.value,
            ) {
                InkakoText("刷新")
            }
        }
    }

}

// Reads every page of official recommendations again; the list is kept when the refresh fails.
private fun loadCards(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    api: InkakoApi,
    cards: MutableState<List<RemoteCard>>,
) {
    // Both flags are set before the coroutine starts, so the button disables and any old error
    // clears in the same frame as the tap.
    loading.value = true
    errorMessage.value = null
    scope.launch {
        api.loadOfficialRecommendCards()
            .onSuccess { cards.value = it }
            .onFailure { errorMessage.value = it.message ?: "官网推荐加载失败" }
        // This runs after either outcome, which re-enables the button.
        loading.value = false
    }
}
