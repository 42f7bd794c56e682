/*
 * Renders a scrolling page with a Bluetooth section and an NFC section. The Bluetooth card is
 * drawn entirely from the controller's UI state. Its buttons call the controller or navigate
 * through onOpen, so the screen keeps no Bluetooth state of its own. The NFC list and the current
 * NFC id are local Compose state seeded from the store. Each tap or delete first writes to the
 * store, then updates that local state, and finally reports the new projection target, or null, to
 * the caller.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * My devices: the connected (else the saved) Bluetooth device with disconnect, reconnect and
 * forget, and the stored NFC devices; tapping an NFC device makes it the projection target.
 */
@Composable
internal fun DevicesScreen(
    controller: BluetoothNdbController,
    state: BluetoothNdbUiState,
    store: InkakoStore,
    onNfcDeviceSelectedForProjection: (AndroidNfcDevice?) -> Unit,
    onOpen: (AppDestination) -> Unit,
) {
    // Read from the store only when this composable enters composition. Changes made to the store
    // elsewhere are not picked up automatically, which is why the delete handler reads the list
    // again itself.
    var nfcDevices by remember { mutableStateOf(store.readNfcDevices()) }
    // Only the id is kept. The badge compares ids, so a device object that is saved again with the
    // same id stays marked as current.
    var currentNfcId by remember { mutableStateOf(store.readCurrentNfcDevice()?.id) }
    Column(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        InkakoText("蓝牙设备", color = InkakoColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // A connected device counts only while connectionReady is true. A device that is present
        // but not ready makes the card fall back to the saved device, and the status then shows
        // connecting or not connected.
        val connected = state.connectedDevice?.takeIf { state.connectionReady }
        val device = connected ?: state.savedDevice
        if (device == null) {
            InkakoText("还没有连接过蓝牙设备", color = InkakoColors.textSecondary, fontSize = 13.sp)
        } else {
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(InkakoColors.surface).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Falls back to the address when the name is empty or only whitespace.
                InkakoText(device.name.ifBlank { device.address }, color = InkakoColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                InkakoText(device.subtitle, color = InkakoColors.textSecondary, fontSize = 12.sp)
                InkakoText(
                    when {
                        connected != null -> "已连接"
                        state.connecting -> "正在连接"
                        else -> "未连接"
                    },
                    color = if (connected != null) InkakoColors.success else InkakoColors.textMuted,
                    fontSize = 12.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { onOpen(AppDestination.DeviceDetail) }) { InkakoText("设备详情") }
                    // Disconnect and multi-application appear only for a ready connection.
                    // Reconnect and forget are hidden while connecting, so during an attempt the
                    // row holds only the detail button.
                    if (connected != null) {
                        if (connected.supportsMultipleApplications) {
                            OutlinedButton(onClick = { onOpen(AppDestination.DeviceApplications) }) { InkakoText("多应用") }
                        }
                        OutlinedButton(onClick = { controller.disconnect() }) { InkakoText("断开") }
                    } else if (!state.connecting) {
                        OutlinedButton(onClick = { controller.reconnectSavedDevice() }) { InkakoText("重新连接") }
                        OutlinedButton(onClick = { controller.forgetSavedDevice() }) { InkakoText("忘记设备") }
                    }
                }
            }
        }
        BluetoothScreenButton("添加蓝牙设备") { onOpen(AppDestination.BluetoothDevices) }

        InkakoText("NFC 设备", color = InkakoColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        if (nfcDevices.isEmpty()) {
            InkakoText("还没有识别过 NFC 设备", color = InkakoColors.textSecondary, fontSize = 13.sp)
        }
        nfcDevices.forEach { nfc ->
            Column(
                modifier = Modifier.fillMaxWidth().clickable {
                    // Saving with selectAsCurrent makes the store hold this device as current, so
                    // readCurrentNfcDevice returns it the next time the screen is entered. The
                    // local id is then set so the badge moves without a re-read.
                    store.saveNfcDevice(nfc, selectAsCurrent = true)
                    currentNfcId = nfc.id
                    onNfcDeviceSelectedForProjection(nfc)
                },
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                NfcDeviceCard(nfc)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The badge appears on at most the one row whose id equals currentNfcId; while
                    // currentNfcId is null, no row shows it.
                    if (nfc.id == currentNfcId) InkakoText("当前投屏设备", color = InkakoColors.success, fontSize = 12.sp)
                    InkakoText(
                        "删除",
                        modifier = Modifier.clickable {
                            // The list is re-read from the store instead of being filtered
                            // locally, so what is shown is exactly what the store now holds.
                            store.deleteNfcDevice(nfc.id)
                            nfcDevices = store.readNfcDevices()
                            // The projection target is cleared only when the deleted device was
                            // the current one. Deleting any other device leaves the selection
                            // untouched.
                            if (nfc.id == currentNfcId) {
                                currentNfcId = null
                                onNfcDeviceSelectedForProjection(null)
                            }
                        },
                        color = InkakoColors.danger,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        BluetoothScreenButton("添加 NFC 设备") { onOpen(AppDestination.NfcDevices) }
    }
}
