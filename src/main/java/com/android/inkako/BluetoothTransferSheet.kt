/*
 * Draws a sheet for one Bluetooth projection or application-sync transfer, reading only
 * state.projectionTransfer. The sheet does not change the transfer itself: it reports taps through
 * two callbacks. onCancel is offered while the transfer is active, and onDismiss is offered once
 * it is not, so the caller decides what cancelling or closing means.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * The running or finished transfer of state.projectionTransfer: progress and packets while it
 * runs (cancel), the outcome afterwards (done). Draws nothing without a transfer.
 */
@Composable
internal fun BluetoothTransferSheet(
    state: BluetoothNdbUiState,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning early from a composable emits nothing, so callers can place the sheet
    // unconditionally and it vanishes as soon as projectionTransfer becomes null.
    val transfer = state.projectionTransfer ?: return
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .background(InkakoColors.surface)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only the ApplicationSync kind gets the sync title; every other kind falls to the
        // projection title.
        InkakoText(
            if (transfer.kind == BluetoothProjectionKind.ApplicationSync) "同步应用" else "蓝牙投屏",
            color = InkakoColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        InkakoText(transfer.deviceName, color = InkakoColors.textSecondary, fontSize = 13.sp)
        InkakoText(
            transfer.message,
            color = when (transfer.phase) {
                // Only the two end phases recolour the message; any other phase, running ones
                // included, stays in the primary text colour.
                BluetoothProjectionPhase.Succeeded -> InkakoColors.success
                BluetoothProjectionPhase.Failed -> InkakoColors.danger
                else -> InkakoColors.textPrimary
            },
            fontSize = 15.sp,
        )
        // A blank detail is skipped entirely instead of leaving an empty line.
        if (transfer.detail.isNotBlank()) InkakoText(transfer.detail, color = InkakoColors.textSecondary, fontSize = 12.sp)
        if (transfer.active) {
            val progress = transfer.progress
            // A non-null progress gives a determinate bar, which takes a fraction from 0 to 1;
            // null falls back to the indeterminate animation.
            if (progress != null) {
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = InkakoColors.brand)
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = InkakoColors.brand)
            }
            // The packet counter needs a known total: 12 sent of 40 shows "12 / 40", while a total
            // of 0 hides the counter.
            if (transfer.totalPackets > 0) {
                InkakoText("${transfer.sentPackets} / ${transfer.totalPackets}", color = InkakoColors.textMuted, fontSize = 12.sp)
            }
            // The button follows transfer.active: it cancels while the transfer runs and dismisses
            // the sheet after it ends.
            BluetoothScreenButton("取消", onClick = onCancel)
        } else {
            BluetoothScreenButton("完成", onClick = onDismiss)
        }
    }
}
