/*
 * Both buttons only write to caller-owned state, naming which scheme to rename or delete; the
 * rename or delete itself is left to whatever observes these states.
 */
package com.android.inkako.creation

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
// 字体方案行内操作按钮。
internal fun CreativeFontSchemeActions(
    scheme: CreativeFontScheme,
    renameTarget: MutableState<CreativeFontScheme?>,
    renameValue: MutableState<String>,
    deleteTarget: MutableState<CreativeFontScheme?>
) {
    // The rename value starts as the current title, so the edit begins from the existing text
    // rather than an empty field.
    TextButton(
        onClick = {
            renameTarget.value = scheme
            renameValue.value = scheme.title
        }
    ) {
        Text("重命名")
    }
    TextButton(onClick = { deleteTarget.value = scheme }) {
        Text("删除")
    }
}
