/*
 * Draws an image fetched by URL, taking RemoteImageCache's memory copy as the start value and
 * otherwise loading it on the IO dispatcher inside produceState. The state is keyed on imageUrl,
 * so a new URL restarts the producer with that URL's memory copy. The paper-coloured box stays
 * visible on its own while the bitmap is null.
 */
package com.android.inkako

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows a remote image through RemoteImageCache: a memory hit is drawn at once, anything else is
 * loaded off the main thread while a plain paper-coloured box stands in.
 */
@Composable
internal fun RemoteBitmapImage(
    imageUrl: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // RemoteImageCache.load receives the application context rather than the composition's local
    // context.
    val context = LocalContext.current.applicationContext
    val bitmap by produceState<Bitmap?>(RemoteImageCache.getMemory(imageUrl), imageUrl) {
        // A memory hit has already set value, so the IO load runs only on a miss, and its result
        // replaces the null.
        if (value == null) {
            value = withContext(Dispatchers.IO) { RemoteImageCache.load(context, imageUrl) }
        }
    }
    // The background is drawn under the image, so it shows wherever the bitmap is still missing.
    Box(modifier = modifier.background(InkakoColors.screenPaper)) {
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
