/*
 * Wraps the canvas-closing step as a no-argument callback, so UI code can pass it wherever a () ->
 * Unit is expected. It holds the coordinator, the coroutine scope, the project store and six
 * MutableState holders, and forwards all of them to inkakoAppCloseCreativeCanvas. Because it keeps
 * the holders by reference rather than copying their values, that function reads, and can
 * overwrite, whatever they contain at the moment of the call.
 */
package com.android.inkako

import androidx.compose.runtime.MutableState
import com.android.inkako.creation.CreativeCanvasOpenCoordinator
import com.android.inkako.creation.CreativeProjectRecord
import com.android.inkako.creation.CreativeProjectStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 关闭创作画布。
 *
 * @param creativeCanvasOpenCoordinator 创作画布打开请求的协调器。
 * @param scope 协程作用域。
 * @param creativeCanvasOpenJob 当前创作画布打开任务。
 * @param creativeProject 当前创作项目记录。
 * @param creativeProjectBaseline 创作项目基线。
 * @param canvasReturnDestination 创作画布关闭后返回的目的地。
 * @param applicationEditorSession 应用编辑器会话状态。
 * @param detail 详情页状态。
 * @param creationStore 创作项目存储。
 */
internal class CreativeCanvasCloser(
    private val creativeCanvasOpenCoordinator: CreativeCanvasOpenCoordinator,
    private val scope: CoroutineScope,
    private val creativeCanvasOpenJob: MutableState<Job?>,
    private val creativeProject: MutableState<CreativeProjectRecord?>,
    private val creativeProjectBaseline: MutableState<CreativeProjectRecord?>,
    private val canvasReturnDestination: MutableState<AppDestination?>,
    private val applicationEditorSession: MutableState<ApplicationEditorSession?>,
    private val detail: MutableState<AppDestination?>,
    private val creationStore: CreativeProjectStore
) : () -> Unit {
    /**
     * The class keeps no state of its own, so each call repeats the same forwarded call with the
     * same holders.
     */
    override fun invoke() {
        // Named arguments matter here: creativeProject and creativeProjectBaseline share one type,
        // as do canvasReturnDestination and detail, so swapping two of them by position would
        // still compile.
        inkakoAppCloseCreativeCanvas(
            creativeCanvasOpenCoordinator = creativeCanvasOpenCoordinator,
            scope = scope,
            creativeCanvasOpenJob = creativeCanvasOpenJob,
            creativeProject = creativeProject,
            creativeProjectBaseline = creativeProjectBaseline,
            canvasReturnDestination = canvasReturnDestination,
            applicationEditorSession = applicationEditorSession,
            detail = detail,
            creationStore = creationStore
        )
    }
}
