/*
 * Label of the load-more button. It shows its loading text while loadingMore is true and its idle
 * text otherwise, and it recomposes when that state changes.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.android.inkako.localization.InkakoText

internal class LoadMoreButtonLabel(
    private val loadingMore: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        InkakoText(text = if (loadingMore.value) "加载中" else "加载更多")
    }
}
