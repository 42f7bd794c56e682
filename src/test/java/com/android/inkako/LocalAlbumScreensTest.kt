/*
 * Starts MainActivity through AppDriver and drives it by tapping texts and unlabelled nodes, using
 * idleUntil to wait for each change before checking the screen and the LocalAlbumStore. Album
 * creation, rename, reorder and delete are checked across a restart of the activity. Images arrive
 * through a faked picker result that carries StubImageProvider URIs. Shared images are delivered
 * as intents both at start and while the app is running. The index file on disk is decoded with
 * LocalAlbumJsonCodec and must match what the store loads.
 */
package com.android.inkako

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.android.inkako.gallery.LocalAlbumJsonCodec
import com.android.inkako.gallery.LocalAlbumStore
import com.android.inkako.gallery.StubImageProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The local album jobs from the app: MainActivity started as the host starts it, driven through
 * its semantics as a user taps it.
 */
@RunWith(RobolectricTestRunner::class)
class LocalAlbumScreensTest {
    /**
     * A getter, so each read builds a new store over the files the app wrote.
     */
    private val store get() = LocalAlbumStore(AppDriver.context)

    @Before
    fun setUp() {
        AppDriver.prepare()
        // The stub provider has to be registered before any image URI is created.
        Robolectric.setupContentProvider(StubImageProvider::class.java, StubImageProvider.AUTHORITY)
    }

    @Test
    fun createRenameReorderAndDeleteAlbumsFromTheGalleryTab() {
        val app = AppDriver.start()
        app.clickLast("图册")
        // The spaces around the name are dropped: the album is stored as 一.
        createAlbum(app, " 一 ")
        createAlbum(app, "二")
        app.click("图册")
        app.idleUntil { app.hasText("二") }
        // Rename the first card's album through its menu.
        app.clickUntexted(0)
        app.click("Rename")
        app.typeFirst("三")
        app.click("保存")
        app.idleUntil { store.loadAlbums().any { it.title == "三" } }
        // Of the two albums, 二 is the one that was renamed.
        assertEquals(setOf("一", "三"), store.loadAlbums().map { it.title }.toSet())
        // Reorder: move the first album down.
        val before = shownTitles(app)
        app.clickUntexted(0)
        app.click("Reorder")
        app.click("下移")
        app.click("完成")
        // With two albums, moving the first one down swaps them.
        assertEquals(before.reversed(), shownTitles(app))
        // Taking the activity through to destroy means the next start shows only what was saved.
        app.controller.pause().stop().destroy()

        val next = AppDriver.start()
        next.clickLast("图册")
        next.click("图册")
        next.idleUntil { next.hasText("一") }
        assertEquals(before.reversed(), shownTitles(next))
        // The second card now holds before.first(), so deleting it leaves before.last().
        next.clickUntexted(1)
        next.click("Delete")
        next.click("删除")
        next.idleUntil { store.loadAlbums().size == 1 }
        assertEquals(listOf(before.last()), store.loadAlbums().map { it.title })
        assertEquals(listOf(before.last()), shownTitles(next))
    }

    @Test
    fun importRemoveAndOpenImagesThroughTheAlbumPageAndStartACanvasWithOne() {
        val album = store.createAlbum("相册")
        val app = AppDriver.start()
        app.clickLast("图册")
        app.click("图册")
        app.idleUntil { app.hasText("相册") }
        app.click("相册")
        app.click("添加图片")
        // Takes the picker intent the page launched and answers it with two URIs in ClipData.
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        val first = StubImageProvider.addImage(app.activity, "a.png")
        val second = StubImageProvider.addImage(app.activity, "b.png")
        val picked = Intent().apply { clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) } }
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        app.idleUntil { app.hasText("2 张图片") }
        // The images are stored in the order they were picked.
        assertEquals(listOf(first, second).map(Uri::toString), store.findAlbum(album.id)?.images?.map { it.uri })

        // The images follow the page's back arrow and menu buttons; tapping one opens it.
        app.clickUntexted(2)
        assertTrue(app.hasText("a.png"))
        app.click("移出图册")
        app.idleUntil { app.hasText("1 张图片") }
        assertFalse(app.hasText("a.png"))
        assertEquals(listOf(second.toString()), store.findAlbum(album.id)?.images?.map { it.uri })
        // The one left starts a new canvas: the editor opens with it as an image layer.
        app.clickUntexted(2)
        // The remaining image sits at the same untexted position 2 that a.png had.
        app.click("用于创作")
        app.idleUntil { app.hasText("图层") }
        app.click("图层")
        assertTrue(app.hasText("图片 1"))
    }

    @Test
    fun anImageSharedWhileRunningOpensTheProjectionPreviewOnTheCurrentNfcDevice() {
        // A current NFC device is saved before start, so a shared image goes to the projection
        // preview and not to the connect prompt that is asserted absent below.
        InkakoStore(AppDriver.context).saveNfcDevice(nfcDevice(), selectAsCurrent = true)
        val app = AppDriver.start()
        // newIntent hands the share to the activity while it is running; the next test passes it
        // at start instead.
        app.controller.newIntent(AppDriver.share("running.png"))
        app.idleUntil { app.hasText(AppDestination.ProjectionPreview.title) }
        assertTrue(app.hasText(AppDestination.ProjectionPreview.title))
        assertFalse(app.hasText("请先连接设备"))
    }

    @Test
    fun anImageSharedAtStartOpensTheProjectionPreviewOnTheCurrentNfcDevice() {
        InkakoStore(AppDriver.context).saveNfcDevice(nfcDevice(), selectAsCurrent = true)
        val app = AppDriver.start(AppDriver.share("start.png"))
        app.idleUntil { app.hasText(AppDestination.ProjectionPreview.title) }
        assertTrue(app.hasText(AppDestination.ProjectionPreview.title))
        assertFalse(app.hasText("请先连接设备"))
    }

    @Test
    fun theIndexOnDiskReadsBackThroughTheCodec() {
        val app = AppDriver.start()
        app.clickLast("图册")
        createAlbum(app, "旅行")
        app.click("图册")
        app.idleUntil { app.hasText("旅行") }
        app.click("旅行")
        app.click("添加图片")
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        val image = StubImageProvider.addImage(app.activity, "c.png")
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image))
        app.idleUntil { app.hasText("1 张图片") }

        // The store's index file, read raw and decoded outside the store.
        val index = File(AppDriver.context.filesDir, "local-albums/index.json")
        val read = LocalAlbumJsonCodec.decode(JSONObject(index.readText()))
        assertEquals(store.loadAlbums(), read)
        assertEquals("旅行", read.single().title)
        assertEquals(listOf(image.toString()), read.single().images.map { it.uri })
    }

    /** Creates an album through the tab's name dialog; the app opens it, and back returns to the tab. */
    private fun createAlbum(app: AppDriver, name: String) {
        // Waits until the store has one more album and the new album's page shows its add-images
        // button.
        val count = store.loadAlbums().size
        app.click("新建图册")
        app.typeFirst(name)
        app.click("创建")
        app.idleUntil { store.loadAlbums().size > count && app.hasText("添加图片") }
        assertTrue(app.hasText(name.trim()))
        app.back()
    }

    /**
     * Titles that are not on screen have index -1 and sort first.
     */
    private fun shownTitles(app: AppDriver): List<String> =
        store.loadAlbums().map { it.title }.sortedBy { title -> app.texts().indexOf(title) }

    /**
     * A positional constructor call with an id, a display name, 400 and 300, and empty or null
     * values for the rest.
     */
    private fun nfcDevice() = AndroidNfcDevice(
        "device-1", null, "卡片", "", 400, 300, "", "", "", 0, null, null, null, null, null, null, null, null, null,
        null, null, null, "", null, null, null, null, null, emptyMap(), emptyMap(),
    )
}
