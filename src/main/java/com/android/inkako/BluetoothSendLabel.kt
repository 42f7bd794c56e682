/*
 * Bold white label for the Bluetooth send button, with its text switched by the sending flag while
 * a send is in progress.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.android.inkako.localization.InkakoText

@Composable
private fun RowScope.BluetoothSendLabel(state: BluetoothNdbUiState) {
    InkakoText(
        text = if (state.sending) "正在发送" else "投屏当前图片",
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}
