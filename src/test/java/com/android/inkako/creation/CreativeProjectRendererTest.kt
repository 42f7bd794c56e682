/*
 * Renders real projects to bitmaps with native graphics and checks pixel colours. `project` builds
 * a canvas with a red image and a black brush stroke; the tests then render it, apply a filter,
 * erase part of the image into a new asset, and export a PNG through a stub media store provider.
 * Eraser and export are suspend calls run with `runBlocking`.
 */
package com.android.inkako.creation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import com.android.inkako.stubs.StubMediaStoreProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreativeProjectRendererTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = CreativeProjectStore(context)

    /** A 384 x 540 canvas: a red square fitted across its width (y 78 to 462), a black stroke at the top. */
    private fun project(): CreativeProjectRecord {
        // A solid red 40 × 40 image; the document comment gives where it lands on the canvas.
        var project = store.createProject("海报 1", null, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        project = store.addBrushBlock(project)
        // An 8-wide opaque stroke along y = 20 from x 10 to 200, with pressure ignored.
        val stroke = CreativeBrushSettings(width = 8.0, opacity = 1.0).stroke(
            listOf(CreativeBrushPoint(10.0, 20.0, 1.0), CreativeBrushPoint(200.0, 20.0, 1.0)),
            usesPressure = false,
        )
        return store.appendBrushStroke(project, project.selectedBlockId, stroke)
    }

    @Test
    fun renderDrawsTheImageTheStrokeAndTheFilterIntoPixels() {
        val project = project()
        val bitmap = CreativeProjectRenderer(store).render(project)
        assertEquals(384 to 540, bitmap.width to bitmap.height)
        // Pixel (192, 270) is the canvas centre and lies inside the red square.
        assertEquals(Color.RED, bitmap.getPixel(192, 270))
        // y = 500 is below the square's bottom edge at 462, so the background shows.
        assertEquals(Color.WHITE, bitmap.getPixel(192, 500))
        // (100, 20) is on the stroke, so its red channel is low.
        assertTrue(Color.red(bitmap.getPixel(100, 20)) < 100)

        val image = project.blocks.first { it.kind == "image" }
        val mono = CreativeProjectRenderer(store)
            .render(project.replaceCreativeBlock(CreativeImageFilterPreset.Mono.applyTo(image)))
            .getPixel(192, 270)
        // Equal red and green at the centre shows the Mono filter turned the red to grey.
        assertEquals(Color.red(mono), Color.green(mono))
        assertNotEquals(Color.WHITE, mono)
    }

    @Test
    fun eraserClearsTheStrokedPixelsIntoANewAsset() = runBlocking {
        val project = project()
        val image = project.blocks.first { it.kind == "image" }
        // The asset state is built from the bitmap the store loads for the image block.
        val asset = CreativeAssetLoadState(store.loadAssetBitmap(project.id, image), resolved = true)
        var committed: CreativeProjectRecord? = null
        applyEraserAndCommit(
            commitProjectChange = { committed = it },
            block = image,
            latestProject = mutableStateOf(project),
            assetState = asset,
            strokes = listOf(CreativeEraserStroke(listOf(CreativeEraserPoint(0.5f, 0.5f)), normalizedDiameter = 0.2f)),
            store = store,
            status = mutableStateOf(""),
        )
        // The eraser result arrives only through `commitProjectChange`.
        val erased = committed!!.blocks.first { it.kind == "image" }
        // The erased image is written under a new file name.
        assertNotEquals(image.imageFileName, erased.imageFileName)
        // A separate store instance reads the erased asset back.
        val bitmap = CreativeProjectStore(context).loadAssetBitmap(project.id, erased)!!
        assertEquals(0, Color.alpha(bitmap.getPixel(20, 20)))
        assertEquals(Color.RED, bitmap.getPixel(2, 2))
        // The rendered canvas shows white where the image was erased.
        assertEquals(Color.WHITE, CreativeProjectRenderer(store).render(committed!!).getPixel(192, 270))
    }

    @Test
    fun exportWritesThePublishedCanvasPngToTheGallery() = runBlocking {
        // The stub provider records inserted rows and files so the test can read them back.
        val provider = Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val project = project()
        val uri = saveExportToGallery(context, renderCanvasForSave(CreativeProjectRenderer(store), project), project)

        val row = provider.rows.getValue(uri)
        // The row is no longer pending after the write.
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals("Pictures/Inkako", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The name is the project title, an underscore, eight digits, an underscore, six digits
        // and ".png".
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("海报 1_\\d{8}_\\d{6}\\.png")))
        // The PNG bytes are decoded from the stored file to check its size and colours.
        val png = provider.file(uri).inputStream().use(BitmapFactory::decodeStream)
        assertEquals(384 to 540, png.width to png.height)
        assertEquals(Color.RED, png.getPixel(192, 270))
    }
}
