/*
 * Checks that album order keys saved by GalleryAlbumOrderStore persist across store instances,
 * that removing a key drops it, and that orderedLocalAlbums puts saved albums first, appends
 * albums with no key and ignores keys of albums that are absent.
 */
package com.android.inkako.gallery

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GalleryAlbumOrderStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private fun album(id: String) = LocalAlbum(id, id, 1L, 1L)

    @Test
    fun addedAlbumsFollowTheSavedOrderAndRemovedOnesLeaveIt() {
        val store = GalleryAlbumOrderStore(context)
        store.saveOrderKeys(listOf(localAlbumOrderKey("b"), localAlbumOrderKey("a"), localAlbumOrderKey("b")))
        store.removeOrderKey(localAlbumOrderKey("a"))
        // A second store on the same context must read back a single "b": the repeated key was
        // collapsed and "a" was removed.
        val keys = GalleryAlbumOrderStore(context).readOrderKeys()
        assertEquals(listOf(localAlbumOrderKey("b")), keys)
        // "c" was added after the order was saved; "a" is gone but a stale key would be ignored too.
        val ordered = orderedLocalAlbums(listOf(album("c"), album("b")), keys + localAlbumOrderKey("a"))
        assertEquals(listOf("b", "c"), ordered.map { it.id })
    }
}
