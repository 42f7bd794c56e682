/*
 * Exercises the app-level functions that close the creative canvas and open a standard
 * application's editor. They are handed Compose state holders in place of the app's own state, and
 * a CreativeProjectStore that writes under the Robolectric files directory. The tests then inspect
 * those holders together with the project files on disk. Closing keeps what the saved baseline
 * holds, drops unsaved images, and removes a project that was never saved. Opening a slot either
 * creates a project sized to the connected device or reloads the draft that the slot store points
 * to.
 */
package com.android.inkako

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.mutableStateOf
import com.android.inkako.bluetooth.BluetoothDeviceFamily
import com.android.inkako.bluetooth.StandardApplicationSlotStore
import com.android.inkako.creation.CreativeCanvasOpenCoordinator
import com.android.inkako.creation.CreativeImagePlacementMode
import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore
import com.android.inkako.creation.preparedForSave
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
    /**
     * Starts at the editor, as if the canvas were on screen when it is closed or opened.
     */
    private val detail = mutableStateOf<AppDestination?>(AppDestination.CanvasEditor)
    private val openJob = mutableStateOf<Job?>(null)

    /**
     * runBlocking waits for coroutines launched in its scope, so any work the close starts is done
     * before the assertions; the return destination is Favorites.
     */
    private fun close() = runBlocking {
        inkakoAppCloseCreativeCanvas(
            creativeCanvasOpenCoordinator = CreativeCanvasOpenCoordinator(),
            scope = this,
            creativeCanvasOpenJob = openJob,
            creativeProject = creativeProject,
            creativeProjectBaseline = baseline,
            canvasReturnDestination = mutableStateOf<AppDestination?>(AppDestination.Favorites),
            applicationEditorSession = mutableStateOf(null),
            detail = detail,
            creationStore = store,
        )
    }

    @Test
    fun closingKeepsTheSavedProjectAndDropsUnsavedImages() {
        // The saved project holds one image block, made from the bitmap given at creation.
        val saved = store.saveProject(store.createProject("图", null, solid(Color.BLUE)))
        // The working copy gains a second image that is never saved, while the baseline stays the
        // saved record.
        creativeProject.value = store.addImageBlock(saved, solid(Color.GREEN), "图片", CreativeImagePlacementMode.NaturalSize)
        baseline.value = saved
        close()

        assertEquals(AppDestination.Favorites, detail.value)
        assertNull(creativeProject.value)
        assertNull(baseline.value)
        val assets = File(context.filesDir, "creative-projects/${saved.id}/assets")
        // Only the saved block's file remains in the assets folder, so the added image's file was
        // deleted on close.
        assertEquals(listOf(saved.blocks.single().imageFileName), assets.list()!!.toList())
        assertNotNull(store.loadProject(saved.id))
    }

    @Test
    fun closingANeverSavedProjectRemovesIt() {
        // Created but never saved, so there is no baseline.
        val created = store.createProject("新", null, solid(Color.RED))
        creativeProject.value = created
        close()
        assertFalse(File(context.filesDir, "creative-projects/${created.id}").exists())
    }

    @Test
    fun openingASlotCreatesItsProjectAndThenReopensTheSavedDraft() {
        val device = BluetoothNdbDevice(
            address = "AA:BB:CC:DD:EE:FF",
            name = "E54",
            rssi = -40,
            profile = BluetoothNdbProfile("E54", BluetoothNdbColorMode.BlackWhite, BluetoothDeviceFamily.STANDARD_EINK, width = 400, height = 300),
            serviceMatched = true,
        )
        val slotStore = StandardApplicationSlotStore(context)
        val session = mutableStateOf<ApplicationEditorSession?>(null)
        val returnDestination = mutableStateOf<AppDestination?>(AppDestination.Devices)
        // Each call builds a new coordinator and grid state but shares the test's state holders,
        // so the second open sees what the first one left.
        fun open(index: Int) = runBlocking {
            inkakoAppOpenStandardApplicationEditor(
                context = context,
                standardApplicationsGridState = LazyGridState(),
                scope = this,
                bluetoothState = mutableStateOf(BluetoothNdbUiState(connectedDevice = device)),
                standardApplicationsRestoreIndex = mutableStateOf(0),
                standardApplicationsRestoreOffset = mutableStateOf(0),
                standardApplicationsRestoreDeviceKey = mutableStateOf(""),
                creativeCanvasOpenCoordinator = CreativeCanvasOpenCoordinator(),
                creativeCanvasOpenJob = openJob,
                canvasReturnDestination = returnDestination,
                creativeProjectBaseline = baseline,
                applicationEditorSession = session,
                creativeProject = creativeProject,
                detail = detail,
                applicationSlotStore = slotStore,
                creationStore = store,
                index = index,
            )
        }
        detail.value = AppDestination.DeviceApplications
        open(2)
        val created = creativeProject.value!!
        // Slot index 2 shows as number 3 in the title, and the canvas takes the device profile's
        // 400 x 300.
        assertEquals("应用 3", created.title)
        assertEquals(400 to 300, created.canvasWidth to created.canvasHeight)
        assertEquals("applicationOutput", created.canvasWorkMode)
        // A newly created slot project has no baseline, like the never-saved case above.
        assertNull(baseline.value)
        assertEquals(ApplicationEditorSession(2, device), session.value)
        assertEquals(AppDestination.CanvasEditor, detail.value)
        // The return destination records the page the editor was opened from.
        assertEquals(AppDestination.DeviceApplications, returnDestination.value)

        // The editor saves an application draft with its revision raised (preparedForSave).
        val saved = store.saveProject(created.preparedForSave(applicationOutputMode = true))
        // The slot store now points slot 2 of this device at the saved draft and its revision, so
        // the second open loads that draft as both the working project and the baseline.
        slotStore.assignDraftProject(device.applicationStorageKey, 2, saved.id, saved.contentRevision)
        open(2)
        assertEquals(saved, creativeProject.value)
        assertEquals(saved, baseline.value)
    }

    /**
     * A 10 x 10 bitmap filled with one colour.
     */
    private fun solid(color: Int): Bitmap =
        Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
}
