/*
 * Draws one grid cell for a project. It looks up the record by index, caches the rendered
 * thumbnail, and shows a card whose callbacks rewrite the shared set of selected ids. Every cell
 * reads and writes the same MutableState. Assigning a new set to it, rather than changing the old
 * one, lets each reader see the change.
 */
package com.android.inkako.creation

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap

internal class CreativeProjectItemContent(
    private val items: List<CreativeProjectRecord>,
    private val brandColor: Color,
    private val onOpenProject: (CreativeProjectRecord) -> Unit,
    private val renderer: CreativeProjectRenderer,
    private val selectedProjectIds: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // This throws if index is outside items, so the grid's item count must match this list.
        val projectRecord = items[index]
        // The thumbnail is only re-rendered when the project changes.
        val thumbnail = remember(projectRecord.id, projectRecord.updatedAt) {
            renderer.render(projectRecord).asImageBitmap()
        }
        // If the set is non-empty, the card is in selection mode. If it is empty, no card is.
        val isSelected = projectRecord.id in selectedProjectIds.value
        // A tap toggles this card's id. A long press only adds the id, so long-pressing a card
        // that is already selected keeps it selected.
        CreativeProjectCard(
            project = projectRecord,
            preview = thumbnail,
            brandColor = brandColor,
            selected = isSelected,
            selectionMode = selectedProjectIds.value.isNotEmpty(),
            onOpen = { onOpenProject(projectRecord) },
            onToggleSelection = {
                selectedProjectIds.value =
                    if (projectRecord.id in selectedProjectIds.value) selectedProjectIds.value - projectRecord.id else selectedProjectIds.value + projectRecord.id
            },
            onLongClick = { selectedProjectIds.value = selectedProjectIds.value + projectRecord.id },
        )
    }
}
