/*
 * Builds the scrollable body of a font-management dialog: an import button, then three sections
 * listing system, local and server fonts. Each font is drawn by CreativeManagedFontRow with a
 * subtitle and, where there are actions, trailing content. Local rows receive the caller's shared
 * rename and delete state holders. Server rows receive the shared downloadingFontId state and the
 * onStatus callback. The function keeps no state of its own; every list, state holder and callback
 * comes from the caller.
 */
package com.android.inkako.creation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun CreativeFontManagerDialogContent(
    systemFonts: List<CreativeFontScheme>,
    localFonts: List<CreativeFontScheme>,
    serverFonts: List<CreativeFontScheme>,
    renameTarget: MutableState<CreativeFontScheme?>,
    renameValue: MutableState<String>,
    deleteTarget: MutableState<CreativeFontScheme?>,
    onImportFont: () -> Unit,
    repository: CreativeFontRepository,
    scope: CoroutineScope,
    downloadingFontId: MutableState<String?>,
    onStatus: (String) -> Unit
) {
    // The height cap of 520.dp together with verticalScroll lets long font lists scroll inside the
    // dialog instead of stretching it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        OutlinedButton(onClick = onImportFont, modifier = Modifier.fillMaxWidth()) { InkakoText("导入本地字体 jar") }
        CreativeFontSectionTitle("系统字体")
        // System rows pass no trailing content, so they show no actions.
        systemFonts.forEach { CreativeManagedFontRow(it, repository, "系统 · 内置默认字体") }
        CreativeFontSectionTitle("本地字体")
        // An empty local list shows a single hint line in place of rows.
        if (localFonts.isEmpty()) {
            InkakoText("还没有导入本地字体", color = InkakoColors.textSecondary, fontSize = 12.sp)
        } else {
            localFonts.forEach { font ->
                CreativeManagedFontRow(
                    font,
                    repository,
                    "本地 · ${font.fileSize?.let(::formatCreativeFontBytes) ?: "-"}"
                ) {
                    CreativeFontSchemeActions(
                        scheme = font,
                        renameTarget = renameTarget,
                        renameValue = renameValue,
                        deleteTarget = deleteTarget
                    )
                }
            }
        }
        CreativeFontSectionTitle("云端字体")
        // An empty server list likewise shows a single hint line.
        if (serverFonts.isEmpty()) {
            InkakoText("暂无可用云端字体", color = InkakoColors.textSecondary, fontSize = 12.sp)
        } else {
            serverFonts.forEach { font ->
                CreativeManagedFontRow(font, repository, "云端 · 按需下载") {
                    CreativeFontDownloadButton(
                        scheme = font,
                        scope = scope,
                        repository = repository,
                        onStatus = onStatus,
                        downloadingFontIdState = downloadingFontId
                    )
                }
            }
        }
    }
}
