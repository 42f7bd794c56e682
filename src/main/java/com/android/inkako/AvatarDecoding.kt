/*
 * Decodes an avatar bitmap from a Uri, turning any thrown exception into a failed Result.
 */
package com.android.inkako

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal fun decodeAvatarResult(context: Context, uri: Uri): Result<Bitmap> {
    return runCatching { decodeAvatarSourceBitmap(context.applicationContext, uri) }
}
