/*
 * Pages through one official gallery's images into a three-column grid. loadPage is the single
 * loader: it fetches a given page number, merges the items into the list by id, records whether
 * more pages exist and which page was reached, and clears or sets the shared error text. The first
 * page is requested when the gallery id is first seen. A full-width footer requests the following
 * page while the server reports more. Tapping a tile fetches a bitmap in a coroutine and passes it
 * on, or shows an error in the same error row.
 */
package com.android.inkako

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.launch

/** The images of one official gallery, a page at a time; tapping one loads it and hands the bitmap on. */
@Composable
internal fun GalleryDetailScreen(
    api: InkakoApi,
    gallery: RemoteGallery,
    onOpenImage: (RemoteGalleryImage, Bitmap) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val images = remember { mutableStateOf<List<RemoteGalleryImage>>(emptyList()) }
    // Stays 0 until the first successful load and is set only on success, so it always holds the
    // last page that actually arrived.
    val page = remember { mutableStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // Redefined on every recomposition, but it always captures the same remembered holders and
    // scope, so calls from the effect and from the footer share state.
    fun loadPage(next: Int) {
        loadingMore.value = true
        errorMessage.value = ""
        scope.launch {
            // A failure leaves images, hasMore and page unchanged, so the next request asks for
            // the same page number again.
            runCatching { api.officialGalleryImages(gallery.id, next) }
                .onSuccess { loaded ->
                    images.value = (images.value + loaded.items).distinctBy { it.id }
                    hasMore.value = loaded.more
                    page.value = next
                }
                .onFailure { errorMessage.value = it.message ?: "加载失败" }
            // Runs after success or failure, which re-enables the footer button either way.
            loadingMore.value = false
        }
    }
    // Keyed on the gallery id, so page 1 is requested on entry and again whenever a different
    // gallery id is passed in.
    LaunchedEffect(gallery.id) { loadPage(1) }

    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize().background(InkakoColors.background),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // maxLineSpan makes the title fill all three columns instead of taking one cell.
        item(span = { GridItemSpan(maxLineSpan) }) {
            InkakoText(gallery.title, color = InkakoColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        if (errorMessage.value.isNotBlank()) {
            item(span = { GridItemSpan(maxLineSpan) }) { InkakoText(errorMessage.value, color = InkakoColors.danger, fontSize = 12.sp) }
        }
        items(images.value, key = { it.id }) { image ->
            RemoteBitmapImage(
                imageUrl = image.imageUrl,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)).clickable {
                    // A null bitmap is treated as a failure and reported in the error row instead
                    // of opening anything. The 1024 size limit is passed straight to the loader.
                    scope.launch {
                        val bitmap = loadRemoteGalleryImageBitmap(api, image, 1024)
                        if (bitmap != null) onOpenImage(image, bitmap) else errorMessage.value = "图片加载失败"
                    }
                },
                contentDescription = image.title.ifBlank { null },
            )
        }
        // The footer exists only while the last successful response reported more pages. It is
        // disabled during a load, so it cannot start a second request for the next page.
        if (hasMore.value) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                // page.value + 1 is read at click time, so it always follows the last page that
                // loaded.
                OutlinedButton(onClick = { loadPage(page.value + 1) }, enabled = !loadingMore.value, modifier = Modifier.fillMaxWidth(), content = { LoadMoreButtonLabel(loadingMore)(this) })
            }
        }
    }
}
