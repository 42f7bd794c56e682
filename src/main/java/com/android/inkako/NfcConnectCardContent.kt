/*
 * Lays out the body of the NFC connect card: a header with a dismiss button, a scan area chosen by
 * the NFC state, the recognition or style result, a rescan button and optional debug logs. Every
 * value comes in as a parameter and every user action goes back out through a callback, so the
 * caller owns all scan state and this function only reflects it.
 */
package com.android.inkako

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.inkakoTranslatedText
import com.android.inkako.ui.theme.InkakoColors

/**
 * Declared on ColumnScope, so callers must invoke it from inside a Column's content block.
 */
@Composable
internal fun ColumnScope.NfcConnectCardContent(
    nfcState: NfcUiState,
    isScanning: Boolean,
    nfcScanState: NfcScanUiState,
    onOpenNfcSettings: () -> Unit,
    recognizedDevice: AndroidNfcDevice?,
    styleMessage: String,
    onStartScan: () -> Unit,
    showDebugLogs: Boolean,
    debugLogs: List<NfcDebugLogEntry>,
    onClearDebugLogs: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight of 1f gives the title column all width left after the 40dp close button,
            // so long text wraps instead of pushing the button off the row.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                InkakoText(
                    text = "连接 NFC 设备",
                    color = InkakoColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                InkakoText(
                    text = "紧贴手机背部 NFC 感应区域，读取协议并匹配设备样式",
                    color = InkakoColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            // The clip comes before clickable, so the press indication is drawn inside the circle
            // rather than the square 40dp box.
            Box(
                modifier =
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = inkakoTranslatedText("关闭"),
                    modifier = Modifier.size(22.dp),
                    tint = InkakoColors.textSecondary,
                )
            }
        }

        // Disabled and Unavailable share one card and one message; the card still receives the
        // actual state, so it can tell the two apart.
        when (nfcState) {
            NfcUiState.Ready -> {
                NfcRecognitionAnimation(
                    active = isScanning,
                    success = nfcScanState is NfcScanUiState.Done,
                )
                NfcScanMessage(nfcScanState)
            }
            NfcUiState.Disabled, NfcUiState.Unavailable ->
                NfcStateCard(nfcState, "请先打开系统 NFC 后再连接设备。", onOpenNfcSettings)
        }

        // A recognized device takes priority. The style message card appears only when there is no
        // device, the scan is Done and the message is not blank.
        if (recognizedDevice != null) {
            NfcDeviceCard(recognizedDevice)
            val hasStyle = recognizedDevice.panelStyle != null
            StatusCard(
                title = if (hasStyle) "设备样式已命中" else "识别成功",
                detail =
                    if (hasStyle) {
                        // A style with a null or blank name falls back to a generic label. For
                        // example, a panelStyle whose name is "" still shows the fallback text.
                        recognizedDevice.panelStyle?.name.orEmpty().ifBlank { "已匹配设备样式" }
                    } else {
                        "设备已添加到设备列表，并设为当前设备。样式暂未命中。"
                    },
                tone = if (hasStyle) StatusTone.Success else StatusTone.Neutral,
            )
        } else if (styleMessage.isNotBlank() && nfcScanState is NfcScanUiState.Done) {
            StatusCard(
                title = "设备样式",
                detail = styleMessage,
                tone = if (styleMessage.contains("失败")) StatusTone.Warning else StatusTone.Success,
            )
        }

        // The rescan button is hidden while a scan runs and whenever NFC is not Ready, so
        // onStartScan can only be triggered in the Ready state.
        if (!isScanning && nfcState == NfcUiState.Ready) {
            OutlinedButton(
                onClick = onStartScan,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(15.dp),
            ) {
                InkakoText("重新扫描")
            }
        }

        if (showDebugLogs) {
            NfcDebugLogPanel(
                entries = debugLogs.take(8),
                onClear = onClearDebugLogs,
            )
        }
    }
}
