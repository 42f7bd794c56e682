/*
 * Loads a local album image into a bitmap through produceState and draws it cropped to fill the
 * box the caller sizes. The load ends in one of the LocalThumbnailState cases, and only Ready
 * carries a bitmap. A DisposableEffect keyed on that bitmap hands it to BitmapRecycleEffect, so
 * the effect is torn down whenever the bitmap is replaced or the composable leaves.
 */
package com.android.inkako

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.android.inkako.gallery.LocalThumbnailState
import com.android.inkako.gallery.loadLocalThumbnailState
import com.android.inkako.ui.theme.InkakoColors

/**
 * A local album image, decoded off the main thread to at most [targetSize] pixels. A paper box
 * stands in while it loads; an image the app can no longer read shows a broken-image mark. The
 * decoded bitmap is recycled when it leaves the screen.
 */
@Composable
internal fun LocalAlbumThumbnail(
    uri: String,
    targetSize: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // produceState keeps its value across key changes, so when uri or targetSize changes, the old
    // result stays up until the new load assigns its value.
    val state by produceState<LocalThumbnailState>(LocalThumbnailState.Loading, uri, targetSize) {
        value = loadLocalThumbnailState(context, uri, targetSize)
    }
    val bitmap = (state as? LocalThumbnailState.Ready)?.bitmap
    // Keyed on the bitmap, so the previous bitmap's effect is disposed as soon as a new one
    // arrives, not only when leaving the screen.
    DisposableEffect(bitmap) {
        BitmapRecycleEffect(bitmap)
    }
    Box(
        modifier = modifier.background(InkakoColors.screenPaper),
        contentAlignment = Alignment.Center,
    ) {
        // Loading, like any state without a branch here, shows just the paper background.
        if (bitmap != null) {
            // Wrapped once per bitmap instead of on every recomposition.
            val image = remember(bitmap) { bitmap.asImageBitmap() }
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (state == LocalThumbnailState.Inaccessible) {
            Icon(
                imageVector = Icons.Filled.BrokenImage,
                contentDescription = null,
                tint = InkakoColors.textMuted,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}
