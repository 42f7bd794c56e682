package com.android.inkako.creation

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreativeEditorScreenTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val store = CreativeProjectStore(activity)
    private var project = store.createProject("画", null)
    private var closed = false

    @Test
    fun addTextUndoRedoSaveAndClose() {
        activity.setContent {
            var shown by remember { mutableStateOf(project) }
            var zoom by remember { mutableStateOf(1f) }
            var pan by remember { mutableStateOf(Offset.Zero) }
            CreativeEditorScreen(
                project = shown,
                store = store,
                rootUrl = "",
                applicationOutputMode = false,
                canvasFavoriteButtonEnabled = true,
                canvasExportButtonEnabled = true,
                canvasFreeDragEnabled = true,
                canvasZoom = zoom,
                canvasPanDp = pan,
                onCanvasZoomChange = { zoom = it },
                onCanvasPanChange = { pan = it },
                onProjectChange = { shown = it; project = it },
                onProjectSaved = {},
                onFavorite = { _, _ -> },
                onRenderProjection = { _, _ -> },
                onCompleteApplicationOutput = { _, _ -> },
                onClose = { closed = true },
            )
        }
        idle()

        click("文字")
        val block = project.blocks.single()
        assertEquals(block.id, project.selectedBlockId)
        node { it.config.getOrNull(SemanticsProperties.EditableText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("你好"))
        idle()
        assertEquals("你好", project.blocks.single().text)

        click("撤销")
        assertEquals("", project.blocks.single().text)
        click("重做")
        assertEquals("你好", project.blocks.single().text)

        click("保存")
        repeat(100) { if (store.loadProject(project.id) == null) { Thread.sleep(20); idle() } }
        idle()
        assertEquals("你好", store.loadProject(project.id)!!.blocks.single().text)
        node { it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == "已保存到我的创作" } == true }

        click("关闭")
        assertTrue(closed)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun node(predicate: (SemanticsNode) -> Boolean): SemanticsNode {
        val compose = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return all((compose as RootForTest).semanticsOwner.rootSemanticsNode).first(predicate)
    }

    private fun click(label: String) {
        node {
            it.config.getOrNull(SemanticsActions.OnClick) != null &&
                (it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == label } == true ||
                    it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true)
        }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
