/*
 * Creates a local album with the given title on the IO dispatcher, then back on the caller's
 * context it updates state. On success it publishes the new album list, selects the created album
 * and switches detail to the album screen; on failure it shows a short toast.
 */
package com.android.inkako

import android.content.Context
import androidx.compose.runtime.MutableState
import com.android.inkako.gallery.LocalAlbum
import com.android.inkako.gallery.LocalAlbumStore
import com.android.inkako.localization.InkakoToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreateLocalAlbumAction(
    private val localAlbumStore: LocalAlbumStore,
    private val title: String,
    private val context: Context,
    private val localAlbums: MutableState<List<LocalAlbum>>,
    private val selectedLocalAlbumId: MutableState<String?>,
    private val detail: MutableState<AppDestination?>,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            CreateLocalAlbumResult(
                localAlbumStore = localAlbumStore,
                title = title,
            )()
        }
            .onSuccess { (album, albums) ->
                localAlbums.value = albums
                selectedLocalAlbumId.value = album.id
                detail.value = AppDestination.LocalAlbumDetail
            }
            .onFailure {
                // Any exception from creating the album or reloading the list is caught inside the
                // Result and ends up here, and the state holders are left as they were.
                InkakoToast.makeText(context, "图册创建失败，请稍后重试", InkakoToast.LENGTH_SHORT).show()
            }
    }
}
