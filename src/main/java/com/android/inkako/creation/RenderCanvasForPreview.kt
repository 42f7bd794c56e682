/*
 * Renders a project's canvas to a bitmap for preview via the shared export renderer.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

internal suspend fun renderCanvasForPreview(
    renderer: CreativeProjectRenderer,
    sourceProject: CreativeProjectRecord,
): Bitmap = renderCreativeCanvasExport(renderer, sourceProject)
