/*
 * Runs the local album jobs against a LocalAlbumStore and the stub image provider, each inside
 * runBlocking so that everything a job launches has finished before the checks. The jobs push the
 * updated album list into the localAlbums holder. The tests compare that list with the store's own
 * records and the persisted URI permissions. For a delete, they also check the album order store
 * and the page state.
 */
package com.android.inkako

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.android.inkako.gallery.GalleryAlbumOrderStore
import com.android.inkako.gallery.LocalAlbum
import com.android.inkako.gallery.LocalAlbumStore
import com.android.inkako.gallery.StubImageProvider
import com.android.inkako.gallery.localAlbumOrderKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The local album jobs as the gallery tab and the album detail page run them: the same calls,
 * with state holders standing in for the frame's: what the app-level LocalAlbumScreensTest does
 * not check (image metadata, URI grants, the order store and selection after a delete).
 */
@RunWith(RobolectricTestRunner::class)
class LocalAlbumJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var store: LocalAlbumStore
    /**
     * Starts empty; each job writes the album list it leaves behind here.
     */
    private val localAlbums = mutableStateOf<List<LocalAlbum>>(emptyList())

    @Before
    fun setUp() {
        // The provider must be registered before image URIs are added or read; the store is
        // rebuilt for every test.
        Robolectric.setupContentProvider(StubImageProvider::class.java, StubImageProvider.AUTHORITY)
        store = LocalAlbumStore(context)
    }

    @Test
    fun importKeepsReadableImagesWithTheirMetadataAndGrant() {
        val album = store.createAlbum("相册")
        val image = StubImageProvider.addImage(context, "a.png")
        runBlocking {
            // gone.png is never added to the provider, so only a.png can be read and imported.
            importLocalAlbumImages(this, store, localAlbums, context, album.id, listOf(image, StubImageProvider.uri("gone.png")))
        }
        val imported = localAlbums.value.single().images.single()
        assertEquals(image.toString(), imported.uri)
        assertEquals("a.png", imported.displayName)
        assertEquals(StubImageProvider.MIME_TYPE, imported.mimeType)
        assertEquals(StubImageProvider.WIDTH, imported.width)
        assertEquals(16L, imported.sizeBytes)
        // A persistable grant is taken for the imported image only.
        assertEquals(listOf(image), context.contentResolver.persistedUriPermissions.map { it.uri })
    }

    @Test
    fun removeImagesDropsThemAndReleasesTheirGrant() {
        val album = store.createAlbum("相册")
        // Adds the image through the store directly; checkNotNull fails the test if addImages
        // returns null.
        val withImage = checkNotNull(store.addImages(album.id, listOf(StubImageProvider.addImage(context, "b.png"))))
        runBlocking {
            removeLocalAlbumImages(this, store, localAlbums, context, album.id, setOf(withImage.images.single().id))
        }
        assertTrue(localAlbums.value.single().images.isEmpty())
        assertTrue(context.contentResolver.persistedUriPermissions.isEmpty())
    }

    @Test
    fun deleteForgetsTheAlbumEverywhere() {
        val kept = store.createAlbum("留下")
        val deleted = store.createAlbum("删除")
        val orderStore = GalleryAlbumOrderStore(context)
        // Both albums have order keys, with the deleted album's key first.
        orderStore.saveOrderKeys(listOf(localAlbumOrderKey(deleted.id), localAlbumOrderKey(kept.id)))
        val recommended = mutableStateOf(setOf(deleted.id, kept.id))
        val selected = mutableStateOf<String?>(deleted.id)
        val detail = mutableStateOf<AppDestination?>(AppDestination.LocalAlbumDetail)
        runBlocking {
            // The album is deleted while it is selected and its detail page is shown, so both must
            // be cleared along with its recommendation, order key and stored record.
            inkakoAppDeleteLocalAlbum(this, orderStore, store, context, localAlbums, recommended, selected, detail, deleted)
        }
        assertEquals(listOf(kept.id), localAlbums.value.map { it.id })
        assertEquals(listOf(kept.id), store.loadAlbums().map { it.id })
        // A fresh order store reads the saved keys back, so the removal was written and not only
        // held in memory.
        assertEquals(listOf(localAlbumOrderKey(kept.id)), GalleryAlbumOrderStore(context).readOrderKeys())
        assertEquals(setOf(kept.id), recommended.value)
        assertNull(selected.value)
        assertNull(detail.value)
    }
}
