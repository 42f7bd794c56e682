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
internal class LocalAlbumDeleter(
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
     * Only the album varies per call. The list, the recommended-ID set and the selection holders
     * are captured once, so repeated deletes act on the same shared state.
     */
    override fun invoke(album: LocalAlbum) {
        // Every state holder is handed over directly, so any change inkakoAppDeleteLocalAlbum
        // makes to them is seen by all other readers of those holders.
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
