/*
 * Turns an NfcScanUiState into a centred status text. It takes the message from every state except
 * Idle, colours it by outcome, and adds a fixed hint under some failures. Idle returns before any
 * layout is emitted, so it takes no space at all.
 */
package com.android.inkako

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * The message of the current scan state. Idle shows nothing; a failure shows the placement hint
 * below its message unless the state turns it off.
 */
@Composable
internal fun NfcScanMessage(state: NfcScanUiState) {
    // This when has no else branch, so it must name every state; adding a state means adding a
    // branch here.
    val message = when (state) {
        // Returning from the composable here skips the Column entirely, so nothing is drawn for
        // Idle.
        NfcScanUiState.Idle -> return
        is NfcScanUiState.Waiting -> state.message
        is NfcScanUiState.Reading -> state.message
        is NfcScanUiState.Done -> state.message
        is NfcScanUiState.Failed -> state.message
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Failed uses the danger colour and Done the success colour. Waiting and Reading both fall
        // through to textPrimary.
        InkakoText(
            text = message,
            color = when (state) {
                is NfcScanUiState.Failed -> InkakoColors.danger
                is NfcScanUiState.Done -> InkakoColors.success
                else -> InkakoColors.textPrimary
            },
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // The smart cast to Failed lets the check read showPlacementHint. The hint never appears
        // for Waiting, Reading or Done.
        if (state is NfcScanUiState.Failed && state.showPlacementHint) {
            InkakoText(
                text = "请将设备紧贴手机背部的 NFC 感应区域，保持不动。",
                color = InkakoColors.textSecondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
