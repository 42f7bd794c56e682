package com.android.inkako

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.mutableStateOf
import com.android.inkako.creation.CreativeCanvasOpenCoordinator
import com.android.inkako.creation.CreativeImagePlacementMode
import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InkakoAppCreativeCanvasTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = CreativeProjectStore(context)
    private val creativeProject = mutableStateOf<CreativeProjectRecord?>(null)
    private val baseline = mutableStateOf<CreativeProjectRecord?>(null)
    private val detail = mutableStateOf<AppDestination?>(AppDestination.CanvasEditor)
    private val openJob = mutableStateOf<Job?>(null)

    private fun close() = runBlocking {
        inkakoAppCloseCreativeCanvas(
            creativeCanvasOpenCoordinator = CreativeCanvasOpenCoordinator(),
            scope = this,
            creativeCanvasOpenJob = openJob,
            creativeProject = creativeProject,
            creativeProjectBaseline = baseline,
            canvasReturnDestination = mutableStateOf(AppDestination.Favorites),
            applicationEditorSession = mutableStateOf(null),
            detail = detail,
            creationStore = store,
        )
    }

    @Test
    fun closingKeepsTheSavedProjectAndDropsUnsavedImages() {
        val saved = store.saveProject(store.createProject("图", null, solid(Color.BLUE)))
        creativeProject.value = store.addImageBlock(saved, solid(Color.GREEN), "图片", CreativeImagePlacementMode.NaturalSize)
        baseline.value = saved
        close()

        assertEquals(AppDestination.Favorites, detail.value)
        assertNull(creativeProject.value)
        assertNull(baseline.value)
        val assets = File(context.filesDir, "creative-projects/${saved.id}/assets")
        assertEquals(listOf(saved.blocks.single().imageFileName), assets.list()!!.toList())
        assertNotNull(store.loadProject(saved.id))
    }

    @Test
    fun closingANeverSavedProjectRemovesIt() {
        val created = store.createProject("新", null, solid(Color.RED))
        creativeProject.value = created
        close()
        assertFalse(File(context.filesDir, "creative-projects/${created.id}").exists())
    }

    private fun solid(color: Int): Bitmap =
        Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
}
