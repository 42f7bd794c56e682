/*
 * Saves a project on the IO dispatcher and reports the outcome in status text, worded differently
 * in application-output mode. The saved record is always passed to the saved callback. It replaces
 * the current project only if nothing changed since the save began; otherwise the user is told to
 * save again. isSaving is cleared at the end on both paths.
 */
package com.android.inkako.creation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCreativeProject(
    store: CreativeProjectStore,
    projectToSave: CreativeProjectRecord,
    sourceProject: CreativeProjectRecord,
    applicationOutputMode: Boolean,
    latestOnProjectSaved: State<(CreativeProjectRecord) -> Unit>,
    lastSavedContentRevision: MutableState<Long>,
    latestProject: State<CreativeProjectRecord>,
    latestOnProjectChange: State<(CreativeProjectRecord) -> Unit>,
    status: MutableState<String>,
    isSaving: MutableState<Boolean>
) {
    runCatching {
        withContext(Dispatchers.IO) {
            store.saveProject(projectToSave)
        }
    }.onSuccess { saved ->
        latestOnProjectSaved.value(saved)
        // maxOf keeps the recorded revision from going down when saves finish out of order. For
        // example, with 7 recorded, a save returning 5 leaves 7.
        lastSavedContentRevision.value = maxOf(lastSavedContentRevision.value, saved.contentRevision)

        // Comparing with the snapshot from before the save detects edits made while saving;
        // pushing the saved record then would discard those edits.
        if (latestProject.value == sourceProject) {
            latestOnProjectChange.value(saved)

            status.value = if (applicationOutputMode) {
                "应用草稿已保存"
            } else {
                "已保存到我的创作"
            }
        } else {
            status.value = if (applicationOutputMode) {
                "内容已更新，请再次保存草稿"
            } else {
                "内容已更新，请再次保存"
            }
        }
    }.onFailure { throwable ->
        status.value = throwable.message?.takeIf { message ->
            message.isNotBlank()
        } ?: if (applicationOutputMode) {
            "草稿保存失败，请稍后重试"
        } else {
            "保存失败，请稍后重试"
        }
    }
    // This is reached after success or failure, because runCatching absorbs the exception.
    isSaving.value = false
}
