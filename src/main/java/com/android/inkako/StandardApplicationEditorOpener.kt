/*
 * Packs everything needed to open the editor for one standard application slot into a callback
 * that takes the slot's index, so a grid item only has to supply its position. It holds the
 * context, the LazyGridState of the standard applications grid, a coroutine scope, the Bluetooth
 * UI state, three restore-position states, the canvas coordinator and job, the editor session, the
 * project and baseline states, the detail and return-destination states, and the slot and project
 * stores. On each call, all of them go to inkakoAppOpenStandardApplicationEditor. Because they are
 * shared holders, anything that function reads or writes is the live state that other composables
 * also observe.
 */
package com.android.inkako

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import com.android.inkako.bluetooth.StandardApplicationSlotStore
import com.android.inkako.creation.CreativeCanvasOpenCoordinator
import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 打开标准应用编辑器。
 *
 * @param context Android 上下文。
 * @param standardApplicationsGridState 标准应用网格状态。
 * @param scope 协程作用域。
 * @param bluetoothState 蓝牙界面状态容器。
 * @param standardApplicationsRestoreIndex 标准应用网格恢复索引的状态。
 * @param standardApplicationsRestoreOffset 标准应用网格恢复偏移的状态。
 * @param standardApplicationsRestoreDeviceKey 标准应用恢复所属设备标识的状态。
 * @param creativeCanvasOpenCoordinator 创作画布打开请求的协调器。
 * @param creativeCanvasOpenJob 当前创作画布打开任务。
 * @param canvasReturnDestination 创作画布关闭后返回的目的地。
 * @param creativeProjectBaseline 创作项目基线。
 * @param applicationEditorSession 应用编辑器会话状态。
 * @param creativeProject 当前创作项目记录。
 * @param detail 详情页状态。
 * @param applicationSlotStore 应用槽位存储。
 * @param creationStore 创作项目存储。
 */
internal class StandardApplicationEditorOpener(
    private val context: Context,
    private val standardApplicationsGridState: LazyGridState,
    private val scope: CoroutineScope,
    private val bluetoothState: MutableState<BluetoothNdbUiState>,
    private val standardApplicationsRestoreIndex: MutableState<Int>,
    private val standardApplicationsRestoreOffset: MutableState<Int>,
    private val standardApplicationsRestoreDeviceKey: MutableState<String>,
    private val creativeCanvasOpenCoordinator: CreativeCanvasOpenCoordinator,
    private val creativeCanvasOpenJob: MutableState<Job?>,
    private val canvasReturnDestination: MutableState<AppDestination?>,
    private val creativeProjectBaseline: MutableState<CreativeProjectRecord?>,
    private val applicationEditorSession: MutableState<ApplicationEditorSession?>,
    private val creativeProject: MutableState<CreativeProjectRecord?>,
    private val detail: MutableState<AppDestination?>,
    private val applicationSlotStore: StandardApplicationSlotStore,
    private val creationStore: CreativeProjectStore
) : (Int) -> Unit {
    /**
     * The index is passed on unchanged, with no range check here, so a negative or out-of-range
     * value reaches the callee as it is.
     */
    override fun invoke(index: Int) {
        // Named arguments keep the same-typed holders apart: the two MutableState<Int> restore
        // states, the two MutableState<AppDestination?> and the two
        // MutableState<CreativeProjectRecord?>. Swapping any pair of these by position would still
        // compile.
        inkakoAppOpenStandardApplicationEditor(
            context = context,
            standardApplicationsGridState = standardApplicationsGridState,
            scope = scope,
            bluetoothState = bluetoothState,
            standardApplicationsRestoreIndex = standardApplicationsRestoreIndex,
            standardApplicationsRestoreOffset = standardApplicationsRestoreOffset,
            standardApplicationsRestoreDeviceKey = standardApplicationsRestoreDeviceKey,
            creativeCanvasOpenCoordinator = creativeCanvasOpenCoordinator,
            creativeCanvasOpenJob = creativeCanvasOpenJob,
            canvasReturnDestination = canvasReturnDestination,
            creativeProjectBaseline = creativeProjectBaseline,
            applicationEditorSession = applicationEditorSession,
            creativeProject = creativeProject,
            detail = detail,
            applicationSlotStore = applicationSlotStore,
            creationStore = creationStore,
            index = index
        )
    }
}
