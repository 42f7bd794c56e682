package com.android.inkako

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * Scans for BLE e-ink devices and connects to the one tapped. Missing permissions are asked for
 * first; while a connection runs, and after it ends, the connecting card replaces the list until
 * the user finishes (onConnected) or goes back.
 */
@Composable
internal fun BluetoothDevicesScreen(
    controller: BluetoothNdbController,
    state: BluetoothNdbUiState,
    showDeveloperDetails: Boolean,
    onConnected: () -> Unit,
) {
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        controller.refreshState()
    }
    // Permissions and the adapter may have changed while the screen was away; a running scan stops
    // when the screen is left.
    DisposableEffect(controller) {
        controller.refreshState()
        onDispose { controller.stopScan() }
    }
    var connectingDevice by remember { mutableStateOf<BluetoothNdbDevice?>(null) }
    val device = connectingDevice
    if (device != null) {
        val connected = state.connectionReady && state.connectedDevice?.address == device.address
        val failed = !connected && !state.connecting
        Column(modifier = Modifier.fillMaxSize().background(InkakoColors.background).padding(16.dp)) {
            Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(InkakoColors.surface)) {
                BluetoothConnectingCardContent(
                    accent = if (failed) InkakoColors.danger else InkakoColors.brand,
                    connected = connected,
                    failed = failed,
                    device = device,
                    state = state,
                    channelConnected = state.connecting && state.connectedDevice != null,
                    showDeveloperDetails = showDeveloperDetails,
                    onFinish = {
                        connectingDevice = null
                        onConnected()
                    },
                    onCancel = {
                        if (!failed) controller.cancelConnection()
                        connectingDevice = null
                    },
                ).invoke(this)
            }
        }
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        InkakoText(state.statusMessage, color = InkakoColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        InkakoText(state.errorMessage ?: state.detailMessage, color = InkakoColors.textSecondary, fontSize = 13.sp)
        val blocked = when {
            !state.supported -> "当前设备不支持蓝牙"
            !state.permissionGranted -> null
            !state.bluetoothEnabled -> "蓝牙已关闭，请在系统设置中打开蓝牙"
            !state.locationEnabled -> "扫描蓝牙设备需要打开定位服务"
            else -> null
        }
        if (blocked != null) InkakoText(blocked, color = InkakoColors.warning, fontSize = 13.sp)
        if (state.supported && !state.permissionGranted) {
            BluetoothScreenButton("授权蓝牙权限") {
                permissionLauncher.launch(controller.permissionPolicy.requiredPermissions.toTypedArray())
            }
        } else if (state.scanning) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = InkakoColors.brand)
            BluetoothScreenButton("停止扫描") { controller.stopScan() }
        } else {
            BluetoothScreenButton("开始扫描", enabled = state.supported) { controller.startScan() }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(state.devices, key = { it.address }) { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(InkakoColors.surface)
                        .clickable {
                            controller.connect(item)
                            connectingDevice = item
                        }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        InkakoText(item.name.ifBlank { item.address }, color = InkakoColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        InkakoText(item.subtitle, color = InkakoColors.textSecondary, fontSize = 12.sp)
                    }
                    InkakoText("${item.rssi} dBm", color = InkakoColors.textMuted, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
internal fun BluetoothScreenButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
    ) {
        InkakoText(text, color = Color.White, fontWeight = FontWeight.Bold)
    }
}
