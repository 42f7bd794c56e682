/*
 * Renders the body of a Bluetooth connection card in one of three states: connected, failed, or in
 * progress when neither flag is set. The constructor fixes the state, the device and two
 * callbacks. Invoking the object draws an icon badge, a title, the device name, a status line, an
 * optional developer line, a progress bar and one action button. `connected` is checked before
 * `failed` throughout, so if both are true the card shows success. On failure the status text
 * comes from bluetoothConnectionFailureMessage, which reads the support, adapter and permission
 * fields of the state.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.inkakoFormat
import com.android.inkako.ui.theme.InkakoColors

/**
 * All fields are read-only, so the card shows a different state only when a new instance is built
 * with new flags.
 */
internal class BluetoothConnectingCardContent(
    private val accent: Color,
    private val connected: Boolean,
    private val failed: Boolean,
    private val device: BluetoothNdbDevice,
    private val state: BluetoothNdbUiState,
    private val channelConnected: Boolean,
    private val showDeveloperDetails: Boolean,
    private val onFinish: () -> Unit,
    private val onCancel: () -> Unit
) {
    /**
     * Operator form lets a caller write content(scope). It lays out its own Column, padded 22 dp,
     * with children spaced 14 dp apart.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Circular badge behind the icon, filled with the accent colour at 13% opacity.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = 0.13f)),
                contentAlignment = Alignment.Center
            ) {
                // The check mark appears only once connected, while failure and in-progress both
                // show the Bluetooth glyph. contentDescription is null, so screen readers rely on
                // the title text below.
                Icon(
                    if (connected) Icons.Filled.Check else Icons.Filled.Bluetooth,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = accent
                )
            }
            InkakoText(
                if (connected) "连接成功" else if (failed) "连接失败" else "正在连接",
                color = InkakoColors.textPrimary,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold
            )
            InkakoText(
                device.name,
                color = InkakoColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // Four possible texts. While neither flag is set, channelConnected splits the
            // in-progress phase: false shows the keep-close hint, and true says notifications are
            // subscribed and live parameters are syncing.
            InkakoText(
                if (connected) "设备已经可以使用" else if (failed) bluetoothConnectionFailureMessage(state) else if (channelConnected) "通知已订阅，正在同步设备实时参数" else "正在建立蓝牙连接，请保持设备靠近手机",
                color = InkakoColors.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
            // The raw error is shown only for failures, and only when developer details are
            // enabled.
            if (failed && showDeveloperDetails) {
                InkakoText(
                    inkakoFormat(
                        "开发信息：%@",
                        // Falls back to the detail message when no error message is set
                        state.errorMessage ?: state.detailMessage
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(InkakoColors.screenPaper)
                        .padding(10.dp),
                    color = InkakoColors.textMuted,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
            }
            // The indeterminate bar shows only while in progress. The 999 dp corner radius exceeds
            // half the 5 dp height, so both ends are fully rounded.
            if (!connected && !failed) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .clip(RoundedCornerShape(999.dp)),
                    color = InkakoColors.brand,
                    trackColor = InkakoColors.border.copy(alpha = 0.5f)
                )
            }
            // Exactly one button is shown. 完成 calls onFinish, while 返回 on failure and 取消 in
            // progress both call onCancel.
            if (connected) {
                Button(
                    onClick = onFinish,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand)
                ) {
                    InkakoText("完成", fontWeight = FontWeight.Bold)
                }
            } else if (failed) {
                Button(
                    onClick = onCancel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand)
                ) {
                    InkakoText("返回", fontWeight = FontWeight.Bold)
                }
            } else {
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(15.dp)
                ) {
                    InkakoText("取消")
                }
            }
        }
    }
}

/**
 * User-facing reason shown under "连接失败". A switched-off adapter or a missing permission is named
 * first, since retrying cannot help until the user fixes it; otherwise the hint covers the usual
 * causes. The raw error stays in the developer line of the card.
 */
private fun bluetoothConnectionFailureMessage(state: BluetoothNdbUiState): String = when {
    // Checks run in this order, so an unsupported device is reported even when Bluetooth is also
    // off or permission is missing.
    !state.supported -> "当前设备不支持蓝牙低功耗"
    !state.bluetoothEnabled -> "蓝牙已关闭，请打开蓝牙后重试"
    !state.permissionGranted -> "缺少蓝牙权限，请授权后重试"
    else -> "未能连接设备，请确认设备已开机并靠近手机后重试"
}
