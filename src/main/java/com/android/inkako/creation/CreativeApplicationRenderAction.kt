/*
 * Renders a project snapshot to a bitmap away from the caller's thread. The bitmap goes to the
 * completion or projection callback only if the snapshot still equals the latest project.
 * Otherwise, or when rendering throws, it writes a mode-specific message to status. The
 * preview-rendering flag is cleared in every outcome.
 */
package com.android.inkako.creation

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun creativeApplicationRenderAction(
    projectToRender: CreativeProjectRecord,
    shouldComplete: Boolean,
    applicationOutputMode: Boolean,
    onCompleteApplicationOutput: (Bitmap, CreativeProjectRecord) -> Unit,
    onRenderProjection: (Bitmap, CreativeProjectRecord) -> Unit,
    renderer: CreativeProjectRenderer,
    latestProject: State<CreativeProjectRecord>,
    status: MutableState<String>,
    isRenderingPreview: MutableState<Boolean>,
) {
    try {
        // Dispatchers.Default keeps the CPU-bound render off the caller's thread, and withContext
        // suspends until the bitmap is ready.
        val bitmap = withContext(Dispatchers.Default) {
            creativeApplicationRendered(
                renderer = renderer,
                projectToRender = projectToRender,
            )
        }
        // Only use the render if the project did not change while it was being produced.
        if (latestProject.value == projectToRender) {
            if (shouldComplete) {
                onCompleteApplicationOutput(bitmap, projectToRender)
            } else {
                onRenderProjection(bitmap, projectToRender)
            }
        } else {
            // The stale bitmap is dropped. The message checks shouldComplete before
            // applicationOutputMode, so completion wins when both are true.
            status.value = if (shouldComplete) {
                "画布内容已更新，请再次保存并完成"
            } else if (applicationOutputMode) {
                "画布内容已更新，请重新预览"
            } else {
                "画布内容已更新，请重新投屏"
            }
        }
    } catch (error: CancellationException) {
        // This rethrows so that coroutine cancellation propagates instead of being reported as a
        // render failure by the catch below.
        throw error
    } catch (error: Exception) {
        status.value = if (shouldComplete) {
            "输出图生成失败，请重试"
        } else if (applicationOutputMode) {
            "预览生成失败，请重试"
        } else {
            "投屏画面生成失败，请重试"
        }
    } finally {
        isRenderingPreview.value = false
    }
}
