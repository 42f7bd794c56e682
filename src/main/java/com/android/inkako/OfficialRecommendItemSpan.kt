/*
 * Adapts a per-card span function to the grid's index-based span callback. It looks up
 * items[index] and passes the span scope through unchanged.
 */
package com.android.inkako

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class OfficialRecommendItemSpan(
    private val span: (LazyGridItemSpanScope, RemoteCard) -> GridItemSpan,
    private val items: List<RemoteCard>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        spanScope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(spanScope, items[index])
}
