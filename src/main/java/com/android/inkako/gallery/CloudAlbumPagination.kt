package com.android.inkako.gallery

/**
 * Paging through the cloud albums goes on only while the server reports more, the last page was
 * not empty and it added at least one album not seen before, so a server that repeats a page
 * cannot keep the loop running.
 */
fun shouldContinueCloudAlbumPagination(
    remoteMore: Boolean,
    pageItemCount: Int,
    addedItemCount: Int
): Boolean = remoteMore && pageItemCount > 0 && addedItemCount > 0
