package com.android.inkako

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class GalleryItemContent(
    private val items: List<RemoteUserGalleryImage>,
    private val deletingIds: MutableState<Set<Long>>,
    private val pendingDeletion: MutableState<RemoteUserGalleryImage?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun LazyGridItemScope.invoke(index: Int) {
        val image = items[index]
        CloudGalleryImageCard(
            image = image,
            deleting = detailDeletingIdsValue(deletingIds).contains(image.id),
            onDelete = remember(image) {
                RequestImageDeletion(image, pendingDeletion)
            },
        )
    }
}
