/*
 * Imports a font from a Uri on Dispatchers.IO and shows the result in status.
 */
package com.android.inkako.creation

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importFontAndReport(
    repository: CreativeFontRepository,
    uri: Uri,
    localFontSchemes: MutableState<List<CreativeFontScheme>>,
    status: MutableState<String>,
) {
    // On success the whole local list is re-read from the repository; on failure a null message
    // falls back to fixed text.
    runCatching {
        withContext(Dispatchers.IO) {
            importFontFromUri(repository, uri)
        }
    }.onSuccess { scheme ->
        localFontSchemes.value = repository.localSchemes()
        status.value = "已导入字体：${scheme.title}"
    }.onFailure { throwable ->
        status.value = throwable.message ?: "字体导入失败"
    }
}
