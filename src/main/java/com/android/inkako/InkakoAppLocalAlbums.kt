package com.android.inkako

import android.content.Context
import androidx.compose.runtime.MutableState
import com.android.inkako.gallery.GalleryAlbumOrderStore
import com.android.inkako.gallery.LocalAlbum
import com.android.inkako.gallery.LocalAlbumStore
import com.android.inkako.gallery.localAlbumOrderKey
import com.android.inkako.localization.InkakoToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens an album's detail page over the gallery tab, so going back lands on the album list.
 */
internal fun inkakoAppOpenLocalAlbum(
    tab: MutableState<AppTab>,
    homeGallerySection: MutableState<HomeGallerySection>,
    selectedLocalAlbumId: MutableState<String?>,
    detail: MutableState<AppDestination?>,
    album: LocalAlbum
) {
    tab.value = AppTab.Gallery
    homeGallerySection.value = HomeGallerySection.Gallery
    // Selected before the destination switches, so the detail page opens on this album.
    selectedLocalAlbumId.value = album.id
    detail.value = AppDestination.LocalAlbumDetail
}

/**
 * Store work runs on IO; the album list is replaced, or a toast shown, back on the scope's
 * dispatcher. A blank name keeps the current title (LocalAlbumLogic.rename).
 */
internal fun inkakoAppRenameLocalAlbum(
    scope: CoroutineScope,
    localAlbumStore: LocalAlbumStore,
    localAlbums: MutableState<List<LocalAlbum>>,
    context: Context,
    album: LocalAlbum,
    name: String
) {
    scope.launch {
        withContext(Dispatchers.IO) { renameLocalAlbumAndReload(localAlbumStore, album, name) }
            .onSuccess { albums -> localAlbums.value = albums }
            .onFailure {
                InkakoToast.makeText(context, "图册重命名失败，请稍后重试", InkakoToast.LENGTH_SHORT).show()
            }
    }
}

/**
 * Deletes the album, then forgets it everywhere the app still names it: its place in the saved
 * order, the recommended set and, when it is open, the selection and the detail page.
 */
internal fun inkakoAppDeleteLocalAlbum(
    scope: CoroutineScope,
    galleryAlbumOrderStore: GalleryAlbumOrderStore,
    localAlbumStore: LocalAlbumStore,
    context: Context,
    localAlbums: MutableState<List<LocalAlbum>>,
    recommendedLocalAlbumIds: MutableState<Set<String>>,
    selectedLocalAlbumId: MutableState<String?>,
    detail: MutableState<AppDestination?>,
    album: LocalAlbum
) {
    scope.launch {
        withContext(Dispatchers.IO) {
            deleteAlbumAndReload(localAlbumStore, album)
                .onSuccess { galleryAlbumOrderStore.removeOrderKey(localAlbumOrderKey(album.id)) }
        }
            .onSuccess { albums ->
                localAlbums.value = albums
                recommendedLocalAlbumIds.value -= album.id
                if (selectedLocalAlbumId.value == album.id) {
                    selectedLocalAlbumId.value = null
                    detail.value = null
                }
            }
            .onFailure {
                InkakoToast.makeText(context, "图册删除失败，请稍后重试", InkakoToast.LENGTH_SHORT).show()
            }
    }
}
