/*
 * Downloads one font scheme's typeface on a background coroutine and reports the result through
 * onStatus. A shared state holding the downloading font id disables every button given that state
 * while any download runs. Only the matching button shows a spinner.
 */
package com.android.inkako.creation

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.inkako.localization.InkakoText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 云端字体下载按钮；任一字体下载期间所有按钮均不可用，当前字体显示进度。
 */
@Composable
fun CreativeFontDownloadButton(
    scheme: CreativeFontScheme,
    scope: CoroutineScope,
    repository: CreativeFontRepository,
    onStatus: (String) -> Unit,
    downloadingFontIdState: MutableState<String?>,
) {
    // Reads and writes go through the shared state, so every button holding it recomposes
    // together.
    var downloadingFontId by downloadingFontIdState
    TextButton(
        enabled = downloadingFontId == null,
        onClick = {
            downloadingFontId = scheme.id
            scope.launch {
                // Any thrown failure becomes a value, so the id is always cleared and a status
                // always sent.
                val error = runCatching {
                    withContext(Dispatchers.IO) {
                        repository.ensureTypeface(scheme, false, false)
                    }
                }.exceptionOrNull()
                downloadingFontId = null
                // A failure without a message falls back to the fixed network text.
                onStatus(
                    if (error == null) {
                        "字体已下载：${scheme.title}"
                    } else {
                        "云端字体加载失败：${error.message ?: "网络异常"}"
                    }
                )
            }
        },
    ) {
        // Other disabled buttons keep their download label.
        if (downloadingFontId == scheme.id) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            InkakoText("下载")
        }
    }
}
