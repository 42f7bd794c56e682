/*
 * A thin suspend wrapper that produces a project's bitmap by delegating to the renderer.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

internal suspend fun creativeApplicationRendered(
    renderer: CreativeProjectRenderer,
    projectToRender: CreativeProjectRecord,
): Bitmap = renderer.render(projectToRender)
