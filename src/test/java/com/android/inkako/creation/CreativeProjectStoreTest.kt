/*
 * Saves projects through one store and reopens them through another to check the round trip. It
 * also checks that a project whose JSON cannot be read loads as null and is left out of the list.
 */
package com.android.inkako.creation

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreativeProjectStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun savedProjectReopensWithItsImageTextAndBrush() {
        val store = CreativeProjectStore(context)
        // The project starts from a solid red 40 × 20 image block.
        var project = store.createProject("海报", null, solid(40, 20, Color.RED))
        project = store.addTextBlock(project)
        // Text and bold are set on the block selected after adding text.
        project = store.updateBlock(project, project.selectedBlockId) { it.copy(text = "Hi", isBold = true) }
        project = store.addBrushBlock(project)
        // Pressure is used and the two points differ in pressure.
        val stroke = CreativeBrushSettings().stroke(
            listOf(CreativeBrushPoint(1.0, 1.0, 0.5), CreativeBrushPoint(30.0, 30.0, 0.7)),
            usesPressure = true,
        )
        project = store.appendBrushStroke(project, project.selectedBlockId, stroke)
        // The record returned by `saveProject` is what the reopened one must equal.
        val saved = store.saveProject(project)

        // A second store has no cached bitmaps, so the image comes from the file saved for it.
        val reopenedStore = CreativeProjectStore(context)
        val reopened = reopenedStore.loadProject(saved.id)
        assertEquals(saved, reopened)
        assertEquals(listOf(saved.id), reopenedStore.listProjects().map { it.id })
        val image = reopened!!.blocks.first { it.kind == "image" }
        // Pixel (5, 5) lies inside the 40 × 20 image, so it must be red.
        assertEquals(Color.RED, reopenedStore.loadAssetBitmap(saved.id, image)!!.getPixel(5, 5))
    }

    @Test
    fun unreadableProjectFileLoadsAsNothing() {
        val store = CreativeProjectStore(context)
        val saved = store.saveProject(store.createProject("坏", null))
        // Overwrites the saved JSON with a truncated object at the path the store uses.
        File(context.filesDir, "creative-projects/${saved.id}/project.json").writeText("{\"id\":")
        assertNull(store.loadProject(saved.id))
        // The unreadable project is left out of the list, not listed as broken.
        assertEquals(emptyList<CreativeProjectRecord>(), store.listProjects())
    }

    private fun solid(width: Int, height: Int, color: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
}
