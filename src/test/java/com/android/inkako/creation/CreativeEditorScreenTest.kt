/*
 * Exercises the full creative editor screen in a Robolectric activity with a fixed screen size.
 * `show` hosts the editor with its project, zoom and pan held in remembered state, and copies
 * every project change into the `project` field so tests can assert on the latest record.
 * Interaction goes through semantics clicks, SetText and synthetic touch drags, and each step is
 * followed by `idle`, which advances the looper 50 ms and lays out the root. Save, projection
 * rendering and image loading finish later, so the tests poll in rounds of 20 ms sleeps plus idle,
 * up to 100 rounds.
 */
package com.android.inkako.creation

import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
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
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The fixed size keeps the layout stable, which the coordinates worked out in the drag test depend
 * on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CreativeEditorScreenTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val store = CreativeProjectStore(activity)
    /**
     * Each test starts with a new project from a new store; the crop test replaces it before
     * showing the editor.
     */
    private var project = store.createProject("画", null)
    private var closed = false
    /**
     * Set by `onRenderProjection` to the rendered bitmap and the record it was rendered from.
     */
    private var projected: Pair<Bitmap, CreativeProjectRecord>? = null

    @Test
    fun addTextUndoRedoSaveProjectAndClose() {
        show()

        // Adding a text block also selects it, as the next assertion checks.
        click("文字")
        val block = project.blocks.single()
        assertEquals(block.id, project.selectedBlockId)
        node { it.config.getOrNull(SemanticsProperties.EditableText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("你好"))
        // Idling lets the text change recompose and reach `onProjectChange`.
        idle()
        assertEquals("你好", project.blocks.single().text)

        click("撤销")
        assertEquals("", project.blocks.single().text)
        click("重做")
        assertEquals("你好", project.blocks.single().text)

        click("保存")
        // Saving finishes later, so this waits up to 100 rounds of 20 ms for the file to load.
        repeat(100) { if (store.loadProject(project.id) == null) { Thread.sleep(20); idle() } }
        idle()
        assertEquals("你好", store.loadProject(project.id)!!.blocks.single().text)
        // `node` throws when nothing matches, so this line is the check that the save confirmation
        // is shown.
        node { it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == "已保存到我的创作" } == true }

        click("投屏")
        // Rendering for projection finishes later, so this polls until the callback has fired.
        repeat(100) { if (projected == null) { Thread.sleep(20); idle() } }
        assertEquals(project, projected!!.second)
        assertEquals(project.canvasWidth to project.canvasHeight, projected!!.first.width to projected!!.first.height)

        // After the save, closing calls `onClose` directly, with no dialog.
        click("关闭")
        assertTrue(closed)
    }

    @Test
    fun dragMovesTheTextBlockAndDrawsABrushStroke() {
        show()
        click("文字")
        val before = project.blocks.single()
        // Only the field with a nonzero height is used, so its top edge can bound the canvas area.
        val field = node { it.config.getOrNull(SemanticsProperties.EditableText) != null && it.size.height > 0 }.boundsInRoot
        val back = node { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("关闭") == true }.boundsInRoot
        // The canvas is centred in the space between the top bar and the panel.
        val centre = Offset(composeRoot().width / 2f, (back.bottom + field.top) / 2f)
        // A 60-pixel drag to the right starting on the block, which sits on the canvas centre.
        drag(centre, centre + Offset(60f, 0f))
        val moved = project.blocks.single()
        assertTrue("${before.x} -> ${moved.x} at $centre in ${composeRoot().width}x${composeRoot().height}, $field", moved.x > before.x)
        // The drag is horizontal only, so the y coordinate must not change.
        assertEquals(before.y, moved.y, 1e-6)

        // The brush tool adds a brush block at the end of the list.
        click("画笔")
        val brush = project.blocks.last()
        assertEquals("brush", brush.kind)
        // Drawing goes to the brush block, and undo removes only the stroke.
        drag(centre - Offset(40f, 0f), centre + Offset(40f, 10f))
        assertEquals(1, project.blocks.last().brushStrokes.size)
        click("撤销")
        assertEquals(0, project.blocks.last().brushStrokes.size)

        // Unsaved content: closing asks to save first, and saving closes.
        click("关闭")
        // The save button is looked up in the confirmation dialog's own Compose root and not in
        // the editor's.
        click("保存", dialogRoot())
        repeat(100) { if (!closed) { Thread.sleep(20); idle() } }
        assertTrue(closed)
        // The saved text block keeps the moved position, because undo only took back the stroke.
        assertEquals(moved, store.loadProject(project.id)!!.blocks.first())
    }

    @Test
    fun cropDialogAppliesASquareCropToTheImage() {
        // A 2:1 image, so a square crop keeps the middle half of its width.
        project = store.createProject("画", null, Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888))
        show()
        click("属性")
        click("裁剪")
        // The dialog shows its actions once the image is read.
        repeat(100) {
            // Polls until the dialog's confirm button appears, up to 100 rounds.
            if (nodes(dialogRoot()).none { it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == "完成" } == true }) {
                Thread.sleep(20)
                idle()
            }
        }
        click("正方形", dialogRoot())
        click("完成", dialogRoot())
        val block = project.blocks.single()
        // Square on 2:1: width 0.5 centred gives x = 0.25, with full height.
        assertEquals(CreativeNormalizedCrop(0.25, 0.0, 0.5, 1.0), block.normalizedImageCrop())
        // After the crop the block's width and height are equal.
        assertEquals(block.width, block.height, 1e-9)
    }

    /**
     * Synthesises a drag: a down at `from`, ten moves 16 ms apart along the line, then an up at
     * `to`, with every event idled.
     */
    private fun drag(from: Offset, to: Offset) {
        val view = composeRoot()
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, at: Offset, time: Long) {
            val event = MotionEvent.obtain(start, time, action, at.x, at.y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            idle()
        }
        send(MotionEvent.ACTION_DOWN, from, start)
        // Linear steps: step 5 of 10 lands halfway between the two points.
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, from + (to - from) * (step / 10f), start + step * 16L)
        // The up comes at 176 ms, one 16 ms step after the last move at 160 ms.
        send(MotionEvent.ACTION_UP, to, start + 176L)
        idle()
    }

    /**
     * Zoom and pan are wired back into the screen so its own callbacks update them, as the app's
     * host state would.
     */
    private fun show() {
        activity.setContent {
            var shown by remember { mutableStateOf(project) }
            var zoom by remember { mutableStateOf(1f) }
            var pan by remember { mutableStateOf(Offset.Zero) }
            CreativeEditorScreen(
                project = shown,
                savedBaseline = null,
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
                onRenderProjection = { bitmap, record -> projected = bitmap to record },
                onCompleteApplicationOutput = { _, _ -> },
                onClose = { closed = true },
            )
        }
        idle()
    }

    // Runs what is due and the next frames, then lays out what they composed.
    private fun idle() {
        // Advancing the clock 50 ms runs due tasks and frames; the forced layout then makes bounds
        // and semantics current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        (composeRoot() as? RootForTest)?.measureAndLayoutForTest()
    }

    /**
     * Assumes the Compose view is the first child of the first child of the content frame.
     */
    private fun composeRoot() = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)

    private fun node(root: View = composeRoot(), predicate: (SemanticsNode) -> Boolean): SemanticsNode =
        nodes(root).first(predicate)

    /**
     * Walks the unmerged tree from the root, so nested nodes come back on their own.
     */
    private fun nodes(root: View): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return all((root as RootForTest).semanticsOwner.rootSemanticsNode)
    }

    /** The Compose root of the dialog window shown last. */
    private fun dialogRoot(): View {
        // Depth-first search that returns the first RootForTest under the view.
        fun find(view: View): View? = if (view is RootForTest) view else (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        }
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!
    }

    /**
     * Matches a clickable node whose text or content description contains the label as a whole
     * entry; `first` throws if none matches.
     */
    private fun click(label: String, root: View = composeRoot()) {
        node(root) {
            it.config.getOrNull(SemanticsActions.OnClick) != null &&
                (it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == label } == true ||
                    it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true)
        }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
