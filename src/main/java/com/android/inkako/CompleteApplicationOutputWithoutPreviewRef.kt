/*
 * Turns the top-level completeApplicationOutputWithoutPreview function into a function object with
 * the (Bitmap, CreativeProjectRecord) -> Unit shape, so it can be handed over as a plain callback.
 * The constructor captures the context, coroutine scope, Compose state holders, Bluetooth
 * controller and project store once. Each invoke passes them on, followed by the two call
 * arguments. The state holders are shared references, so any writes the function makes to them
 * reach every other holder of the same MutableState.
 */
package com.android.inkako

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore
import kotlinx.coroutines.CoroutineScope

internal class CompleteApplicationOutputWithoutPreviewRef(
    private val context: Context,
    private val scope: CoroutineScope,
    private val applicationOutputPreparing: MutableState<Boolean>,
    private val applicationOutputSaving: MutableState<Boolean>,
    private val applicationEditorSession: MutableState<ApplicationEditorSession?>,
    private val creativeProject: MutableState<CreativeProjectRecord?>,
    private val bluetoothState: MutableState<BluetoothNdbUiState>,
    private val projectionPreviewGeneration: MutableState<Long>,
    private val projectionPreviewRequest: MutableState<ProjectionPreviewRequest?>,
    private val detail: MutableState<AppDestination?>,
    private val creativeProjectBaseline: MutableState<CreativeProjectRecord?>,
    private val bluetoothController: BluetoothNdbController,
    private val creationStore: CreativeProjectStore,
    private val canvasReturnDestination: MutableState<AppDestination?>,
) : (Bitmap, CreativeProjectRecord) -> Unit {
    override fun invoke(bitmap: Bitmap, savedRecord: CreativeProjectRecord) {
        // Arguments are passed by position, so reordering them can silently swap states that share
        // a type. The two Boolean flags and the two AppDestination holders would be swapped
        // without any compile error.
        completeApplicationOutputWithoutPreview(
            context,
            scope,
            applicationOutputPreparing,
            applicationOutputSaving,
            applicationEditorSession,
            creativeProject,
            bluetoothState,
            projectionPreviewGeneration,
            projectionPreviewRequest,
            detail,
            creativeProjectBaseline,
            bluetoothController,
            creationStore,
            canvasReturnDestination,
            bitmap,
            savedRecord,
        )
    }
}
