/*
 * Draws one sticker as a square, rounded, tappable cell. A produceState coroutine fetches the
 * thumbnail through StickerApi, and the result is turned into an ImageBitmap once per bitmap. A
 * Box then stacks the fitted image under an optional spinner, and nothing is drawn in the cell
 * until the fetch returns.
 */
package com.android.inkako.creation

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.android.inkako.ui.theme.InkakoColors
import java.util.concurrent.CancellationException

/**
 * One sticker cell: the thumbnail loads at THUMBNAIL_MAX_EDGE through the sticker cache, a spinner
 * covers it while this sticker is being inserted, and taps only count while enabled.
 */
@Composable
internal fun StickerThumb(
    item: StickerItem,
    api: StickerApi,
    enabled: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
) {
    // A failed load leaves the cell empty instead of failing the whole grid.
    val bitmap by produceState<Bitmap?>(initialValue = null, item.imageUrl, api) {
        // The producer restarts when item.imageUrl or api changes, and the value stays null until
        // the fetch returns, so the cell is blank in the meantime.
        value = try {
            api.bitmap(item.imageUrl, StickerImageCachePolicy.THUMBNAIL_MAX_EDGE)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the producer can stop when the cell leaves composition
            // or its keys change; the catch-all below would otherwise swallow it.
            throw error
        } catch (_: Exception) {
            null
        }
    }
    // Keyed on bitmap, so recompositions caused by loading or enabled changes reuse the same
    // wrapper.
    val imageBitmap = remember(bitmap) { bitmap?.asImageBitmap() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(InkakoColors.surface)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (imageBitmap != null) {
            Image(
                bitmap = imageBitmap,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
            )
        }
        // Declared after the image, so the Box draws the spinner on top of it.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        }
    }
}
