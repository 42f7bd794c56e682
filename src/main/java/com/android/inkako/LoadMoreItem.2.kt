package com.android.inkako

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.inkako.localization.InkakoText

import kotlinx.coroutines.CoroutineScope

/**
 * Grid footer that requests the next page. It shares all paging and error state with the screen
 * through the MutableState holders it is given.
 */
private class LoadMoreItem(
    private val session: AndroidUserSession,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val scope: CoroutineScope,
    private val page: MutableState<Int>,
    private val api: InkakoApi,
    private val galleries: MutableState<List<RemoteUserGallery>>,
    private val deletingAll: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // The click lambda is remembered on the holders, not their values. It is rebuilt only when
        // a holder is replaced.
        OutlinedButton(
            onClick = remember(session, loadingMore, hasMore, errorMessage, scope, page, api, galleries) {
                { loadMore(session, scope, loadingMore, hasMore, errorMessage, page, api, galleries) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = !isLoadingMore(loadingMore) && !isDeletingAll(deletingAll),
            shape = RoundedCornerShape(14.dp),
        ) {
            InkakoText(if (isLoadingMore(loadingMore)) "加载中" else "加载更多")
        }
    }
}
