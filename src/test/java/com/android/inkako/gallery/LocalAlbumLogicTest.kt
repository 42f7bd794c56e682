/*
 * Plain JVM tests of LocalAlbumLogic with no Android runtime; they read mutation results through
 * albums, changed and, for delete, orphanedUris, the URIs that no remaining album refers to.
 */
package com.android.inkako.gallery

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test

class LocalAlbumLogicTest {
    private fun image(id: String, uri: String, createdAt: Long = 1L) = LocalAlbumImageRef(id = id, uri = uri, createdAt = createdAt)

    @Test
    fun namesAreTrimmedAndABlankNameNeverReplacesOne() {
        val created = LocalAlbumLogic.create(emptyList(), "   ", now = 5L, id = "a").albums.single()
        assertEquals(LocalAlbumLogic.DEFAULT_TITLE, created.title)
        // A blank new name leaves the title alone and reports changed false, while a padded name
        // is stored trimmed.
        val blankRename = LocalAlbumLogic.rename(listOf(created.copy(title = "旅行")), "a", " ", now = 6L)
        assertFalse(blankRename.changed)
        assertEquals("旅行", blankRename.albums.single().title)
        assertEquals("海边", LocalAlbumLogic.rename(listOf(created), "a", " 海边 ", now = 6L).albums.single().title)
    }

    @Test
    fun addingSkipsUrisAlreadyInTheAlbumAndRepeats() {
        val album = LocalAlbum("a", "相册", 1L, 1L, listOf(image("1", "content://x/1")))
        val mutation = LocalAlbumLogic.addImages(
            listOf(album), "a",
            listOf(image("2", " content://x/1 "), image("3", "content://x/2"), image("4", "content://x/2")),
            now = 9L,
        )
        assertEquals(listOf("content://x/2", "content://x/1"), mutation.albums.single().images.map { it.uri })
        assertFalse(LocalAlbumLogic.addImages(mutation.albums, "a", listOf(image("5", "content://x/2")), now = 10L).changed)
    }

    @Test
    fun duplicateIdsAreRepairedAndNewestComesFirst() {
        val sorted = LocalAlbumLogic.normalizeAndSort(listOf(LocalAlbum("a", "旧", 1L, 1L), LocalAlbum("a", "新", 2L, 2L)))
        assertEquals(listOf("新", "旧"), sorted.map { it.title })
        // The later-created duplicate comes first, and one of the two gets a new id, so the ids
        // end up distinct.
        assertNotEquals(sorted[0].id, sorted[1].id)
    }

    @Test
    fun deletingReleasesOnlyUrisNoOtherAlbumUses() {
        val shared = image("1", "content://x/shared")
        val albums = listOf(
            LocalAlbum("a", "甲", 1L, 1L, listOf(shared, image("2", "content://x/own"))),
            LocalAlbum("b", "乙", 1L, 1L, listOf(shared)),
        )
        assertEquals(setOf("content://x/own"), LocalAlbumLogic.delete(albums, "a").orphanedUris)
    }
}
