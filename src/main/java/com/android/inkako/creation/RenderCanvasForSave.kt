/*
 * Renders a project's canvas to a bitmap for saving; same call as the preview path.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

internal suspend fun renderCanvasForSave(
    renderer: CreativeProjectRenderer,
    sourceProject: CreativeProjectRecord,
): Bitmap = renderCreativeCanvasExport(renderer, sourceProject)
