package com.android.inkako

import android.content.Context
import androidx.compose.runtime.MutableState
import com.android.inkako.gallery.GalleryAlbumOrderStore
import com.android.inkako.gallery.LocalAlbum
import com.android.inkako.gallery.LocalAlbumStore
import kotlinx.coroutines.CoroutineScope

/**
 * 删除本地相册。
 *
 * @param scope 协程作用域。
 * @param galleryAlbumOrderStore 相册排序存储。
 * @param localAlbumStore 本地相册存储。
 * @param context Android 上下文。
 * @param localAlbums 本地相册列表。
 * @param recommendedLocalAlbumIds 推荐本地相册 ID 集合。
 * @param selectedLocalAlbumId 当前选中的本地相册 ID。
 * @param detail 详情页状态。
 */
private class LocalAlbumDeleter2(
    private val scope: CoroutineScope,
    private val galleryAlbumOrderStore: GalleryAlbumOrderStore,
    private val localAlbumStore: LocalAlbumStore,
    private val context: Context,
    private val localAlbums: MutableState<List<LocalAlbum>>,
    private val recommendedLocalAlbumIds: MutableState<Set<String>>,
    private val selectedLocalAlbumId: MutableState<String?>,
    private val detail: MutableState<AppDestination?>
) : (LocalAlbum) -> Unit {
    /**
     * Only the album is supplied per call; every store and state holder is fixed when the deleter
     * is built.
     */
    override fun invoke(album: LocalAlbum) {
        // Because the holders are passed rather than copied values, updates the callee makes to
        // the album list or selection reach every reader of the same holders.
        inkakoAppDeleteLocalAlbum(
            scope = scope,
            galleryAlbumOrderStore = galleryAlbumOrderStore,
            localAlbumStore = localAlbumStore,
            context = context,
            localAlbums = localAlbums,
            recommendedLocalAlbumIds = recommendedLocalAlbumIds,
            selectedLocalAlbumId = selectedLocalAlbumId,
            detail = detail,
            album = album
        )
    }
}
