/*
 * Wraps a single store call that saves the bitmap as a canvas favorite, keyed by the record's id
 * and title.
 */
package com.android.inkako

import android.graphics.Bitmap
import com.android.inkako.creation.CreativeProjectRecord

internal class AddCanvasFavoriteAction(
    private val store: InkakoStore,
    private val record: CreativeProjectRecord,
    private val bitmap: Bitmap,
) {
    operator fun invoke() {
        store.addCanvasFavorite(
            record.id,
            record.title,
            bitmap,
        )
    }
}
