package com.android.inkako

import androidx.compose.runtime.MutableState
import com.android.inkako.gallery.LocalAlbum

/**
 * 打开本地相册页面。
 *
 * @param tab 当前底部导航页签。
 * @param homeGallerySection 首页相册展示的子区域。
 * @param selectedLocalAlbumId 当前选中的本地相册 ID。
 * @param detail 详情页状态。
 */
internal class LocalAlbumOpener(
    private val tab: MutableState<AppTab>,
    private val homeGallerySection: MutableState<HomeGallerySection>,
    private val selectedLocalAlbumId: MutableState<String?>,
    private val detail: MutableState<AppDestination?>
) : (LocalAlbum) -> Unit {
    override fun invoke(album: LocalAlbum) {
        // The album is the only per-call input. The call is positional, so the argument order must
        // match inkakoAppOpenLocalAlbum's parameters.
        inkakoAppOpenLocalAlbum(tab, homeGallerySection, selectedLocalAlbumId, detail, album)
    }
}
