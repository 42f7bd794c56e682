/*
 * Turns a per-item content-type lambda into an index-based one by reading items[index] first.
 */
package com.android.inkako

private class CloudGalleryItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
