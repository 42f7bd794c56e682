/*
 * Shows one cover card for each grid index, built from the slot record at that index. The cover
 * bitmap and the loading flag are read from shared mutable state, so changes to either recompose
 * the cards.
 */
package com.android.inkako

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.android.inkako.bluetooth.StandardApplicationSlotRecord

internal class CoverGridItemContent(
    private val items: List<StandardApplicationSlotRecord>,
    private val screenRatio: Float,
    private val state: BluetoothNdbUiState,
    private val onOpenApplicationSlot: (Int) -> Unit,
    private val coversDelegate: MutableState<Map<Int, android.graphics.Bitmap>>,
    private val coversLoadingDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(lazyGridItemScope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // The card shows a spinner only while covers are loading and the slot has content or a
        // project, so empty slots never spin. Every card is disabled while a send is in progress.
        StandardApplicationCoverCard(
            record = item,
            cover = coversDelegate.value[item.slotIndex],
            loading = coversLoadingDelegate.value && (item.hasContent || item.hasProject),
            screenRatio = screenRatio,
            enabled = !state.sending,
            onOpen = remember(onOpenApplicationSlot, item) { { onOpenApplicationSlot(item.slotIndex) } },
        )
    }
}
