/*
 * Provides the save button of a font rename dialog. On click it launches on the caller's scope and
 * runs the repository rename on the IO dispatcher. Success clears renameTarget and calls
 * onCatalogChanged. Any failure is reported through onStatus, using the exception message or a
 * fixed fallback text.
 */
package com.android.inkako.creation

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.android.inkako.localization.InkakoText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun CreativeFontRenameAction(
    scope: CoroutineScope,
    repository: CreativeFontRepository,
    font: CreativeFontScheme,
    renameTarget: MutableState<CreativeFontScheme?>,
    renameValue: MutableState<String>,
    onCatalogChanged: () -> Unit,
    onStatus: (String) -> Unit
) {
    TextButton(
        onClick = {
            // Rename off the main thread; close the rename dialog only when it succeeded.
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        // renameValue is read when the coroutine runs, so the rename uses the text
                        // in the field at the moment of the click.
                        repository.renameLocalFont(font.id, renameValue.value)
                    }
                }.onSuccess {
                    renameTarget.value = null
                    // Runs after renameTarget is cleared, so the caller's refresh happens with the
                    // dialog already closed.
                    onCatalogChanged()
                }.onFailure { onStatus(it.message ?: "字体重命名失败") }
            }
        }
    ) {
        InkakoText("保存")
    }
}
