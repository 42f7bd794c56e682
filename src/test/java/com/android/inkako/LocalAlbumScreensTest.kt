package com.android.inkako

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.android.inkako.gallery.GalleryAlbumOrderStore
import com.android.inkako.gallery.LocalAlbum
import com.android.inkako.gallery.LocalAlbumStore
import com.android.inkako.gallery.StubImageProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The gallery tab and the album page driven through their semantics, as a user taps them.
 */
@RunWith(RobolectricTestRunner::class)
class LocalAlbumScreensTest {
    @Test
    fun createdAlbumIsSavedAndOpened() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val localAlbums = mutableStateOf<List<LocalAlbum>>(emptyList())
        val selected = mutableStateOf<String?>(null)
        val detail = mutableStateOf<AppDestination?>(null)
        activity.setContent {
            GalleryTabScreen(
                LocalAlbumStore(activity), GalleryAlbumOrderStore(activity), localAlbums, emptySet(),
                remember { mutableStateOf(HomeGallerySection.Gallery) }, selected, detail, {}, { _, _ -> }, {},
            )
        }
        idle()

        click(findNodes(activity.window.decorView), "新建图册")
        idle()
        val dialogNodes = findNodes(ShadowDialog.getLatestDialog().window!!.decorView)
        dialogNodes.first { it.config.contains(SemanticsActions.SetText) }
            .config[SemanticsActions.SetText].action?.invoke(AnnotatedString(" 旅行 "))
        idle()
        click(findNodes(ShadowDialog.getLatestDialog().window!!.decorView), "创建")
        awaitMain { localAlbums.value.isNotEmpty() }

        val album = LocalAlbumStore(activity).loadAlbums().single()
        assertEquals("旅行", album.title)
        assertEquals(album.id, selected.value)
        assertEquals(AppDestination.LocalAlbumDetail, detail.value)
    }

    @Test
    fun pickedImagesLandInTheAlbum() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Robolectric.setupContentProvider(StubImageProvider::class.java, StubImageProvider.AUTHORITY)
        val store = LocalAlbumStore(activity)
        val album = store.createAlbum("相册")
        val localAlbums = mutableStateOf<List<LocalAlbum>>(store.loadAlbums())
        activity.setContent {
            LocalAlbumDetailScreen(store, localAlbums, album.id, {}, { _, _ -> }, {}, {}, {})
        }
        idle()

        click(findNodes(activity.window.decorView), "添加图片")
        idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        val image = StubImageProvider.addImage(activity, "picked.png")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image))

        awaitMain { localAlbums.value.single().images.isNotEmpty() }
        assertEquals(listOf(image.toString()), localAlbums.value.single().images.map { it.uri })
        assertEquals(listOf(image.toString()), store.findAlbum(album.id)?.images?.map { it.uri })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Store work runs on IO and comes back through the main looper.
    private fun awaitMain(done: () -> Boolean) {
        var waits = 0
        while (!done() && waits++ < 200) {
            idle()
            Thread.sleep(10)
        }
    }

    private fun click(nodes: List<SemanticsNode>, text: String) {
        nodes.first { node ->
            node.config.contains(SemanticsActions.OnClick) &&
                node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        }.config[SemanticsActions.OnClick].action?.invoke()
    }

    private fun findNodes(view: View): List<SemanticsNode> = when {
        view is RootForTest -> flatten(view.semanticsOwner.rootSemanticsNode)
        view is ViewGroup -> (0 until view.childCount).flatMap { findNodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)
}
