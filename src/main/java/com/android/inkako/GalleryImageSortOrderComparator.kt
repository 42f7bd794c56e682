/*
 * Orders remote gallery images by ascending sortOrder, compared through compareValues for sorting.
 */
package com.android.inkako

private class GalleryImageSortOrderComparator : Comparator<RemoteGalleryImage> {
    override fun compare(left: RemoteGalleryImage, right: RemoteGalleryImage): Int {
        return compareValues(left.sortOrder, right.sortOrder)
    }
}
