/*
 * Exercises LocalAlbumJsonCodec and LocalAlbumStore in three ways. An encode/decode round trip
 * must equal normalizeAndSort of the input. Decoding an object with other key names must keep only
 * images that have a usable URI. A corrupt index file must read as empty, while a write through
 * the store throws and leaves the file untouched.
 */
package com.android.inkako.gallery

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalAlbumJsonCodecTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun encodedAlbumsDecodeToTheSameAlbums() {
        val albums = listOf(
            LocalAlbum(
                "a", "相册", 1L, 5L,
                listOf(
                    LocalAlbumImageRef("i1", "content://x/1", "1.png", "image/png", 16L, 4, 3, 5L),
                    LocalAlbumImageRef("i2", "content://x/2", createdAt = 2L),
                ),
            ),
            LocalAlbum("b", "空", 7L, 7L),
        )
        // The expected value is the normalized, sorted list rather than the input, so the codec
        // may reorder or repair albums as normalizeAndSort does.
        assertEquals(LocalAlbumLogic.normalizeAndSort(albums), LocalAlbumJsonCodec.decode(LocalAlbumJsonCodec.encode(albums)))
    }

    @Test
    fun decodingAcceptsOtherKeysAndSkipsWhatItCannotUse() {
        val root = JSONObject().put(
            "items",
            JSONArray()
                .put("not an album")
                .put(
                    JSONObject().put("title", "旧格式").put("updatedAt", 8L).put(
                        "images",
                        JSONArray()
                            .put(JSONObject().put("contentUri", "content://x/1").put("fileSize", -1))
                            .put(JSONObject().put("localIdentifier", "content://x/2").put("name", "2.png"))
                            .put(JSONObject().put("id", "no-uri")),
                    ),
                ),
        )
        // The string entry in "items" is skipped, so only the object decodes. With no createdAt,
        // the album takes updatedAt 8. The image with only an id is dropped. Both contentUri and
        // localIdentifier serve as the URI, and a fileSize of -1 gives a null size.
        val album = LocalAlbumJsonCodec.decode(root).single()
        assertEquals(8L, album.createdAt)
        assertEquals(listOf("content://x/1", "content://x/2"), album.images.map { it.uri })
        assertNull(album.images[0].sizeBytes)
        assertEquals("2.png", album.images[1].displayName)
    }

    @Test
    fun aCorruptIndexReadsEmptyButIsNeverOverwritten() {
        val index = File(context.filesDir, "local-albums/index.json").apply { parentFile?.mkdirs() }
        index.writeText("{ broken")
        val store = LocalAlbumStore(context)
        assertTrue(store.loadAlbums().isEmpty())
        assertTrue(runCatching { store.createAlbum("新") }.exceptionOrNull() is JSONException)
        assertEquals("{ broken", index.readText())
    }
}
