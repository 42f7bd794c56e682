/*
 * Adapts album renaming to a two-argument callback that takes the album and the new name, and
 * forwards both to inkakoAppRenameLocalAlbum along with the held scope, store, list state and
 * context.
 */
package com.android.inkako

import android.content.Context
import androidx.compose.runtime.MutableState
import com.android.inkako.gallery.LocalAlbum
import com.android.inkako.gallery.LocalAlbumStore
import kotlinx.coroutines.CoroutineScope

/**
 * 重命名本地相册。
 *
 * @param scope 协程作用域。
 * @param localAlbumStore 本地相册存储。
 * @param localAlbums 本地相册列表。
 * @param context Android 上下文。
 */
internal class LocalAlbumRenamer(
    private val scope: CoroutineScope,
    private val localAlbumStore: LocalAlbumStore,
    private val localAlbums: MutableState<List<LocalAlbum>>,
    private val context: Context
) : (LocalAlbum, String) -> Unit {
    /**
     * The name is passed on as given, with no trimming or empty check here.
     */
    override fun invoke(album: LocalAlbum, name: String) {
        // The arguments are positional, so their order must match the callee's declaration.
        inkakoAppRenameLocalAlbum(scope, localAlbumStore, localAlbums, context, album, name)
    }
}
