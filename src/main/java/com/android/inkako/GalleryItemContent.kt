/*
 * Draws one cell of the image grid, found by index in a fixed list. The cell shows a spinner when
 * the image id is in deletingIds. Its delete button only records the image in pendingDeletion and
 * leaves the real delete to a later confirmation step. The card stacks the preview image, a delete
 * button in the top-end corner and, while a delete runs, a centered progress indicator.
 */
package com.android.inkako

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.unit.dp
import com.android.inkako.ui.theme.InkakoColors

internal class GalleryItemContent(
    private val items: List<RemoteUserGalleryImage>,
    private val deletingIds: MutableState<Set<Long>>,
    private val pendingDeletion: MutableState<RemoteUserGalleryImage?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // An index outside items throws here.
        val image = items[index]
        CloudGalleryImageCard(
            image = image,
            deleting = deletingIds.value.contains(image.id),
            onDelete = remember(image) {
                // Remembered per image, so the cell keeps the same callback object across
                // recompositions.
                RequestImageDeletion(image, pendingDeletion)
            },
        )
    }
}

// Marks the image as waiting for the delete confirmation.
private class RequestImageDeletion(
    private val image: RemoteUserGalleryImage,
    private val pendingDeletion: MutableState<RemoteUserGalleryImage?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeletion.value = image
    }
}

// A square tile of one cloud image with its delete button; a spinner shows while it is deleted.
@Composable
private fun CloudGalleryImageCard(image: RemoteUserGalleryImage, deleting: Boolean, onDelete: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().aspectRatio(1f),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = InkakoColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            RemoteBitmapImage(
                imageUrl = image.previewUrl,
                modifier = Modifier.fillMaxSize(),
                contentDescription = image.title.ifBlank { null },
            )
            Box(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)) {
                // CloudGalleryImageDeleteButton returns a composable, which is called right away
                // with the current deleting flag and callback.
                CloudGalleryImageDeleteButton(deleting, onDelete)()
            }
            // Drawn last so it sits above the image and the button in the Box.
            if (deleting) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(24.dp), strokeWidth = 2.dp)
            }
        }
    }
}
