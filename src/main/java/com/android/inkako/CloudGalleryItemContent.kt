/*
 * Renders one cell of the cloud gallery grid. For a given index it looks up the gallery, checks
 * the shared set of deleting ids, and shows the gallery as a square-cover card. Tapping the card
 * is handled by OpenGalleryAction, which receives both deletion states along with the open
 * callback. Tapping the delete button is handled by RequestGalleryDeletion, which receives the
 * pendingDeletion state. These MutableStates are owned outside this class: the cell reads them and
 * passes them on, but never writes them itself.
 */
package com.android.inkako

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal class CloudGalleryItemContent(
    private val items: List<RemoteUserGallery>,
    private val deletingAll: androidx.compose.runtime.MutableState<Boolean>,
    private val deletingIds: androidx.compose.runtime.MutableState<Set<Long>>,
    private val onOpenGallery: (RemoteUserGallery) -> Unit,
    private val pendingDeletion: androidx.compose.runtime.MutableState<RemoteUserGallery?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be within items. The grid's item count has to come from this same list, or
        // this lookup throws IndexOutOfBoundsException.
        val gallery = items[index]
        CloudGalleryArchiveCard(
            gallery = gallery,
            isDeleting = gallery.id in deletingIds.value,
            onOpen = remember(deletingAll, deletingIds, gallery, onOpenGallery) {
                OpenGalleryAction(gallery, onOpenGallery, deletingAll, deletingIds)
            },
            onDeleteRequested = remember(gallery) {
                RequestGalleryDeletion(gallery, pendingDeletion)
            },
        )
    }
}

// The card of one cloud gallery: its cover, title and image count, with a delete button. While it
// is being deleted the card cannot be opened and a spinner covers the cover.
@Composable
private fun CloudGalleryArchiveCard(
    gallery: RemoteUserGallery,
    isDeleting: Boolean,
    onOpen: () -> Unit,
    onDeleteRequested: () -> Unit,
) {
    // The clickable is disabled while the gallery is deleting, so taps on the card are ignored
    // until its id leaves the set.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(enabled = !isDeleting, onClick = onOpen),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = InkakoColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        // aspectRatio(1f) makes the cover square at the card's full width, whatever the image's
        // own proportions.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
            RemoteBitmapImage(
                imageUrl = gallery.coverUrl,
                modifier = Modifier.fillMaxSize(),
                contentDescription = gallery.title,
            )
            if (isDeleting) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(28.dp), strokeWidth = 2.dp)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width left after the delete button, so long
            // titles are cut to one line with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                InkakoText(
                    text = gallery.title,
                    color = InkakoColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The count label is a fixed string with the number inserted. For example, an
                // imageCount of 12 gives "12 张图片".
                InkakoText(
                    text = "${gallery.imageCount} 张图片",
                    color = InkakoColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            // A new button wrapper is built on each recomposition and invoked at once. Passing
            // isDeleting makes the button disable together with the card.
            CloudGalleryImageDeleteButton(isDeleting, onDeleteRequested)()
        }
    }
}
