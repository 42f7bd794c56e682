/*
 * Draws the NFC debug log as a rounded panel: a title row with a clear button, a placeholder when
 * there are no entries, then one monospace line per entry with its time and message, tinted by
 * level. The panel holds no state. Clearing only calls onClear, and the panel changes only when
 * the caller passes a new list.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * NFC debug entries in the order given, each with its time and coloured by level, plus a button
 * that clears the log.
 */
@Composable
internal fun NfcDebugLogPanel(
    entries: List<NfcDebugLogEntry>,
    onClear: () -> Unit,
) {
    // Built on every composition. It formats in the device's default time zone, 24-hour with
    // milliseconds (for example 14:03:07.042), and Locale.ROOT keeps the digits the same in every
    // locale.
    val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(InkakoColors.screenPaper)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            InkakoText(
                text = "NFC 调试日志",
                modifier = Modifier.weight(1f),
                color = InkakoColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            TextButton(onClick = onClear) {
                InkakoText("清空")
            }
        }
        if (entries.isEmpty()) {
            InkakoText(
                text = "暂无日志",
                color = InkakoColors.textMuted,
                fontSize = 11.sp,
            )
        }
        // A plain Column, not a lazy list, so every entry is composed each time, in the order
        // given.
        entries.forEach { entry ->
            InkakoText(
                text = "${timeFormat.format(Date(entry.timestampMillis))} ${entry.message}",
                color = when (entry.level) {
                    // Exhaustive over the four levels; Info uses the secondary text colour rather
                    // than a status colour.
                    NfcDebugLevel.Info -> InkakoColors.textSecondary
                    NfcDebugLevel.Success -> InkakoColors.success
                    NfcDebugLevel.Warn -> InkakoColors.warning
                    NfcDebugLevel.Error -> InkakoColors.danger
                },
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 15.sp,
            )
        }
    }
}
