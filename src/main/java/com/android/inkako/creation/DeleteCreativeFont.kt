/*
 * Deletes a local font on the IO dispatcher, then either clears the delete target and notifies
 * callers, or reports the error message.
 */
package com.android.inkako.creation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteCreativeFont(
    onCatalogChanged: () -> Unit,
    onStatus: (String) -> Unit,
    target: CreativeFontScheme,
    repository: CreativeFontRepository,
    deleteTargetState: MutableState<CreativeFontScheme?>
) {

    // Deletion runs on the IO dispatcher; any failure is reported through onStatus.
    val error = runCatching {
        withContext(Dispatchers.IO) {
            repository.deleteLocalFont(target.id)
        }
    }.exceptionOrNull()

    // The target is cleared only on success, so a failed delete leaves it set.
    if (error == null) {
        deleteTargetState.value=null
        onCatalogChanged()
        onStatus(
            "已删除字体：${target.title}"
        )
    } else {
        // Uses a fixed fallback when the exception has no message.
        onStatus(
            error.message ?: "字体删除失败"
        )
    }
}
