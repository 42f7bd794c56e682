package com.android.inkako.creation

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full-size render of the canvas for export, preview and save. It runs on the IO dispatcher
 * because image blocks may be decoded from disk on a cache miss.
 */
internal suspend fun renderCreativeCanvasExport(
    renderer: CreativeProjectRenderer,
    project: CreativeProjectRecord,
): Bitmap = withContext(Dispatchers.IO) {
    renderer.render(project)
}
