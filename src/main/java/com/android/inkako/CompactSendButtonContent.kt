/*
 * Builds the label row inside a send button from a ProjectionPreviewRequest and a submitting flag,
 * drawn when the instance is invoked as composable content. The spinner and the text are both
 * white.
 */
package com.android.inkako

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.inkako.localization.InkakoText

/**
 * Send-button label naming the target's transport; while submitting it shows a spinner and the
 * sending text instead.
 */
internal class CompactSendButtonContent(
    private val request: ProjectionPreviewRequest,
    private val submitting: Boolean,
) {
    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner comes first and only while submitting, so the row grows by 14dp plus the
            // 6dp gap in that state.
            if (submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
            // The idle text takes the target's transportName: a name of "蓝牙" gives "发送到蓝牙".
            InkakoText(
                text = if (submitting) "正在发送" else "发送到${request.target.transportName}",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}
