/*
 * Turns a per-item grid span lambda into an index-based one. Given the span scope and a position,
 * it fetches items[index] and evaluates the span with that scope as receiver; an index outside
 * items throws.
 */
package com.android.inkako

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class CloudGalleryItemSpan<T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
