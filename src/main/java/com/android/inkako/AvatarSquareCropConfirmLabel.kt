/*
 * Shows the bold white label of the avatar crop confirm button, with its text chosen only by the
 * working flag.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.android.inkako.localization.InkakoText

@Composable
internal fun RowScope.AvatarSquareCropConfirmLabel(working: Boolean) {
    InkakoText(
        text = if (working) "处理中..." else "确认并上传",
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}
