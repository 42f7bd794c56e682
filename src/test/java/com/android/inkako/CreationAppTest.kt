/*
 * Drives the creation flows through AppDriver against an InkakoStandInServer: saving and reopening
 * canvas projects, adding and editing stickers, picking and filtering an image, managing fonts,
 * and exporting, favouriting and projecting. The extension helpers newCanvas, addText and
 * saveProject wrap tap sequences that several tests share, and saveProject waits for its
 * confirmation text before returning. Some results are checked in the UI, others in what the app
 * wrote: the CreativeProjectStore project list, font files under filesDir, and the gallery
 * provider.
 */
package com.android.inkako

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import com.android.inkako.creation.CreativeProjectStore
import com.android.inkako.gallery.StubImageProvider
import com.android.inkako.nfc.JiaxianNfcProtocol
import com.android.inkako.stubs.StubMediaStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The creation jobs from the app: the Creation tab, the canvas editor it opens, and what the editor hands on. */
@RunWith(RobolectricTestRunner::class)
class CreationAppTest {
    /**
     * One server per test instance, closed in stop().
     */
    private val server = InkakoStandInServer().start()

    @Before
    fun setUp() = AppDriver.prepare(rootUrl = server.rootUrl)

    @After
    fun stop() = server.close()

    /**
     * A getter returning a lambda, so each projects(app) call reads the current screen again;
     * project entries are the texts that start with 最后更新.
     */
    private val projects get() = { app: AppDriver -> app.texts().filter { it.startsWith("最后更新") } }

    private fun AppDriver.newCanvas() {
        // Takes the last node with this text, as more than one can match.
        clickLast("创作")
        click("自由创作")
    }

    // A text block with [text] (none typed: the placeholder) added through the text panel.
    private fun AppDriver.addText(text: String? = null) {
        click("文字")
        text?.let { type("输入文字", it) }
        click("完成")
    }

    private fun AppDriver.saveProject() {
        click("保存")
        idleUntil { hasText("已保存到我的创作") }
    }

    @Test
    fun aProjectIsSavedReopenedWithItsContentAndUnsavedChangesAreDiscardedThenProjectsAreDeleted() {
        val app = AppDriver.start()
        app.newCanvas()
        app.addText("Hello")
        app.saveProject()
        // A second text, not saved: closing without saving drops it.
        app.addText()
        app.click("关闭")
        // Answers the close prompt so the editor closes without saving.
        app.click("取消")
        assertEquals(1, projects(app).size)
        // Reopens the only project by tapping its list entry.
        app.click(projects(app).single())
        app.click("图层")
        assertTrue(app.hasText("文本 1"))
        assertFalse(app.hasText("文本 2"))
        app.clickLast("文本 1")
        app.click("属性")
        assertTrue(app.texts().contains("Hello"))
        app.click("关闭")
        app.click("取消")

        // Another project; both selected and deleted.
        app.click("自由创作")
        app.saveProject()
        app.click("关闭")
        assertEquals(2, projects(app).size)
        // The first long-clickable entry is long-pressed, which enters selection mode.
        app.clickables().first { it.config.contains(SemanticsActions.OnLongClick) }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
        app.idle()
        app.click("全选")
        app.click("删除")
        // The second 删除 confirms the deletion.
        app.clickLast("删除")
        assertTrue(projects(app).isEmpty())
        assertTrue(app.hasText("还没有创作记录"))
    }

    @Test
    fun aStickerFromTheServersPacksIsAddedDuplicatedUndoneRedoneAndDeleted() {
        val app = AppDriver.start()
        app.newCanvas()
        app.click("贴纸")
        // The pack list comes from the server, so the test waits for it.
        app.idleUntil { app.hasText("Weather") }
        // The pack's stickers are the last buttons without text.
        app.clickLastUntexted()
        app.click("完成")
        app.click("图层")
        app.idleUntil { app.hasText("贴纸 1") }
        app.clickLast("贴纸 1")
        // A sticker is an image block: its copy is named as an image.
        app.click("复制")
        // Undo and redo remove and restore the copy, and deleting removes the copy while leaving
        // the original.
        assertTrue(app.hasText("图片 2"))
        app.click("撤销")
        assertFalse(app.hasText("图片 2"))
        app.click("重做")
        assertTrue(app.hasText("图片 2"))
        app.click("删除")
        assertFalse(app.hasText("图片 2"))
        assertTrue(app.hasText("贴纸 1"))
    }

    @Test
    fun aPickedImageIsFilteredFlippedAndTheCanvasTurnedWithTextFormatAndTheSavedProjectKeepsThem() {
        Robolectric.setupContentProvider(StubImageProvider::class.java, StubImageProvider.AUTHORITY)
        val app = AppDriver.start()
        app.newCanvas()
        app.click("图片")
        // Robolectric records the picker the app launched, and the test answers it with the shared
        // image's URI.
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        val picked = AppDriver.share("p.png").getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The filter options appear once the image has loaded.
        app.idleUntil { app.hasText("黑白") }
        app.click("黑白")
        app.click("水平翻转")
        app.click("完成")
        app.click("文字")
        app.click("Bold")
        app.click("AlignRight")
        app.click("完成")
        app.click("画布")
        app.click("竖向画布")
        app.click("完成")
        app.saveProject()
        val saved = CreativeProjectStore(AppDriver.context).listProjects().single()
        val image = saved.blocks.single { it.kind == "image" }
        // Both the filter and the flip must survive the save.
        assertTrue(image.imageFilterStyle != null && image.imageFlipHorizontal)
        val text = saved.blocks.single { it.kind == "text" }
        assertTrue(text.isBold)
        assertEquals("right", text.align)
        // A new canvas stands upright; turned, it lies.
        assertEquals("horizontal", saved.canvasDirection)
        assertTrue(saved.canvasWidth > saved.canvasHeight)
    }

    @Test
    fun theFontManagerListsTheSystemAndCloudFontsAndDownloadsOne() {
        val app = AppDriver.start()
        app.newCanvas()
        app.click("文字")
        app.click("字体管理")
        // DejaVu Sans comes from the system, and the 下载 button from the server's list.
        app.idleUntil { app.hasText("DejaVu Sans") && app.hasText("下载") }
        assertTrue(app.hasText("还没有导入本地字体"))
        // Downloaded from the server into the app's font store.
        app.click("下载")
        val cloudFonts = java.io.File(AppDriver.context.filesDir, "creative-fonts/server")
        // Downloads are asynchronous, so this waits for a non-empty file to appear.
        app.idleUntil { cloudFonts.listFiles().orEmpty().any { it.isFile && it.length() > 0 } }
        assertTrue(cloudFonts.listFiles().orEmpty().any { it.name.startsWith("server-dejavu-sans") && it.length() > 0 })
    }

    @Test
    fun aProjectIsExportedToTheGalleryFavouritedAndListedAndHandedToProjection() {
        // Export writes through MediaStore, so a stub provider is registered under its authority.
        Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // Parses a device config from hex and saves it as the current NFC device, which gives the
        // projection preview its NFC target.
        val device = NfcDeviceProtocol.parseDeviceConfig(JiaxianNfcProtocol.hexToBytes("C104DEADBEEF" + "A0078F003000800128"))
        val store = InkakoStore(AppDriver.context)
        store.saveNfcDevice(device, selectAsCurrent = true)
        // Turns on the favourites entry so 我的收藏 appears on the profile.
        store.saveDeveloperSettings(store.readDeveloperSettings().copy(favoritesEntryEnabled = true))
        val app = AppDriver.start()
        app.newCanvas()
        app.addText("Hello")
        app.click("导出到相册")
        app.idleUntil { app.hasText("已保存到系统相册") }
        assertTrue(app.hasText("已保存到系统相册"))
        app.click("收藏")
        app.idleUntil { app.hasText("已添加到我的收藏") }
        assertTrue(app.hasText("已添加到我的收藏"))
        app.saveProject()
        // An unsaved change, made before projecting.
        app.addText()
        app.click("投屏")
        app.idleUntil { app.hasText("发送到NFC") }
        assertTrue(app.hasText(AppDestination.ProjectionPreview.title))
        // Back in the editor the preview came from, the unsaved text still asks to be saved on close; the favourite is
        // listed under the profile's 我的收藏.
        app.back()
        assertTrue(app.hasText("导出到相册"))
        app.click("关闭")
        app.click("取消")
        app.clickLast("我的")
        // Scrolls to the end so the favourites entry is on screen to be tapped.
        app.scrollToEnd()
        app.click("我的收藏")
        assertTrue(app.hasText("Inkako 创作"))
    }
}
