package com.android.inkako

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import com.android.inkako.bluetooth.StandardApplicationSlotStore
import com.android.inkako.creation.CreativeCanvasOpenCoordinator
import com.android.inkako.creation.CreativeDeviceCanvasSnapshot
import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore
import com.android.inkako.creation.preparedForSave
import com.android.inkako.localization.InkakoToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Closes the canvas editor: a pending open is dropped, the editor state is cleared, the app goes
 * back to canvasReturnDestination, and what was not saved is discarded against the saved baseline
 * (a null baseline means the project was never saved, so its folder goes).
 */
internal fun inkakoAppCloseCreativeCanvas(
    creativeCanvasOpenCoordinator: CreativeCanvasOpenCoordinator,
    scope: CoroutineScope,
    creativeCanvasOpenJob: MutableState<Job?>,
    creativeProject: MutableState<CreativeProjectRecord?>,
    creativeProjectBaseline: MutableState<CreativeProjectRecord?>,
    canvasReturnDestination: MutableState<AppDestination?>,
    applicationEditorSession: MutableState<ApplicationEditorSession?>,
    detail: MutableState<AppDestination?>,
    creationStore: CreativeProjectStore,
) {
    creativeCanvasOpenCoordinator.cancel()
    creativeCanvasOpenJob.value?.cancel()
    creativeCanvasOpenJob.value = null
    val project = creativeProject.value
    val baseline = creativeProjectBaseline.value
    creativeProject.value = null
    creativeProjectBaseline.value = null
    applicationEditorSession.value = null
    detail.value = canvasReturnDestination.value
    if (project != null) {
        scope.launch {
            withContext(Dispatchers.IO) { creationStore.discardUnsavedChanges(project.id, baseline) }
        }
    }
}

/**
 * Opens slot index of the connected multi-application device in the canvas editor, in
 * application-output mode: the slot's saved project, or a new one seeded with the slot image. The
 * grid position is kept to restore it on return; a newer open or a close drops this one.
 */
@Suppress("UNUSED_PARAMETER")
internal fun inkakoAppOpenStandardApplicationEditor(
    context: Context,
    standardApplicationsGridState: LazyGridState,
    scope: CoroutineScope,
    bluetoothState: MutableState<BluetoothNdbUiState>,
    standardApplicationsRestoreIndex: MutableState<Int>,
    standardApplicationsRestoreOffset: MutableState<Int>,
    standardApplicationsRestoreDeviceKey: MutableState<String>,
    creativeCanvasOpenCoordinator: CreativeCanvasOpenCoordinator,
    creativeCanvasOpenJob: MutableState<Job?>,
    canvasReturnDestination: MutableState<AppDestination?>,
    creativeProjectBaseline: MutableState<CreativeProjectRecord?>,
    applicationEditorSession: MutableState<ApplicationEditorSession?>,
    creativeProject: MutableState<CreativeProjectRecord?>,
    detail: MutableState<AppDestination?>,
    applicationSlotStore: StandardApplicationSlotStore,
    creationStore: CreativeProjectStore,
    index: Int,
) {
    val device = bluetoothState.value.connectedDevice ?: return
    standardApplicationsRestoreIndex.value = standardApplicationsGridState.firstVisibleItemIndex
    standardApplicationsRestoreOffset.value = standardApplicationsGridState.firstVisibleItemScrollOffset
    standardApplicationsRestoreDeviceKey.value = device.applicationStorageKey
    val generation = creativeCanvasOpenCoordinator.begin()
    creativeCanvasOpenJob.value?.cancel()
    creativeCanvasOpenJob.value = scope.launch {
        // First the project, second the saved baseline (null for a project created here).
        val opened = withContext(Dispatchers.IO) {
            val configuration = loadStandardApplicationConfiguration(applicationSlotStore, device)
            val slot = configuration.slots.getOrNull(index) ?: return@withContext null
            val saved = slot.projectId?.let { loadCreativeProject(creationStore, it) }
            if (saved != null) {
                saved to saved
            } else {
                createStandardApplicationProject(slot, creationStore, index, device, applicationSlotStore, configuration) to null
            }
        } ?: return@launch
        if (!creativeCanvasOpenCoordinator.accepts(generation)) {
            if (opened.second == null) discardStaleProject(creationStore, opened.first)
            return@launch
        }
        creativeProject.value = opened.first
        creativeProjectBaseline.value = opened.second
        applicationEditorSession.value = ApplicationEditorSession(index, device)
        canvasReturnDestination.value = AppDestination.DeviceApplications
        detail.value = AppDestination.CanvasEditor
        creativeCanvasOpenJob.value = null
    }
}

/**
 * Finishes an application slot's output without the preview ("保存并完成"): the project is saved,
 * its render confirmed as the slot's output, the editor closes back to where it was opened from and
 * the slots are synced to the device.
 */
@Suppress("UNUSED_PARAMETER")
internal fun completeApplicationOutputWithoutPreview(
    context: Context,
    scope: CoroutineScope,
    applicationOutputPreparing: MutableState<Boolean>,
    applicationOutputSaving: MutableState<Boolean>,
    applicationEditorSession: MutableState<ApplicationEditorSession?>,
    creativeProject: MutableState<CreativeProjectRecord?>,
    bluetoothState: MutableState<BluetoothNdbUiState>,
    projectionPreviewGeneration: MutableState<Long>,
    projectionPreviewRequest: MutableState<ProjectionPreviewRequest?>,
    detail: MutableState<AppDestination?>,
    creativeProjectBaseline: MutableState<CreativeProjectRecord?>,
    bluetoothController: BluetoothNdbController,
    creationStore: CreativeProjectStore,
    canvasReturnDestination: MutableState<AppDestination?>,
    bitmap: Bitmap,
    savedRecord: CreativeProjectRecord,
) {
    val session = applicationEditorSession.value ?: return
    if (applicationOutputSaving.value) return
    applicationOutputSaving.value = true
    val lastSavedRevision = creativeProjectBaseline.value?.contentRevision ?: 0L
    scope.launch {
        val saved = withContext(Dispatchers.IO) {
            confirmApplicationOutputSave(creationStore, savedRecord.preparedForSave(true, lastSavedRevision)).mapCatching { record ->
                bluetoothController.applicationSlotStore.confirmOutput(
                    session.device.applicationStorageKey, session.slotIndex, record.id,
                    record.contentRevision, record.contentRevision, record.title, bitmap,
                )
                record
            }
        }
        applicationOutputSaving.value = false
        applicationOutputPreparing.value = false
        saved.onFailure {
            InkakoToast.makeText(context, it.message ?: "保存失败，请稍后重试", InkakoToast.LENGTH_SHORT).show()
        }.onSuccess {
            projectionPreviewGeneration.value += 1
            projectionPreviewRequest.value = null
            creativeProject.value = null
            creativeProjectBaseline.value = null
            applicationEditorSession.value = null
            detail.value = canvasReturnDestination.value
            bluetoothController.refreshApplicationSlots()
            bluetoothController.syncApplicationSlots()
        }
    }
}

/** The canvas of a Bluetooth device: its panel size, name and style image. */
internal fun creativeCanvasSnapshot(device: BluetoothNdbDevice): CreativeDeviceCanvasSnapshot =
    CreativeDeviceCanvasSnapshot(
        screenWidth = device.profile.width,
        screenHeight = device.profile.height,
        displayName = device.name,
        styleImageUrl = device.panelStyle?.src.orEmpty(),
        transportType = "ble",
    )
