/*
 * Shows the application slots of a connected multi-application Bluetooth device, with a cover per
 * slot and a sync action. The controller owns the slot configuration and the transfer in
 * BluetoothNdbUiState. This screen asks it to refresh the slots when the device changes and
 * renders covers off the main thread whenever the configuration changes. Taps go back through
 * onOpenApplicationSlot and syncApplicationSlots.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.creation.CreativeProjectRenderer
import com.android.inkako.creation.CreativeProjectStore
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The connected device's application slots as a grid of covers; a tapped slot opens in the
 * editor (onOpenApplicationSlot), and the sync button sends the slots to the device.
 */
@Composable
internal fun DeviceApplicationsScreen(
    controller: BluetoothNdbController,
    state: BluetoothNdbUiState,
    creationStore: CreativeProjectStore,
    onOpenApplicationSlot: (Int) -> Unit,
) {
    // A connected device counts only once connectionReady is true; until then it is treated as
    // absent.
    val device = state.connectedDevice?.takeIf { state.connectionReady }
    val configuration = state.applicationSlots
    val covers = remember { mutableStateOf<Map<Int, android.graphics.Bitmap>>(emptyMap()) }
    val coversLoading = remember { mutableStateOf(false) }
    // The renderer is rebuilt only when creationStore changes, not on every recomposition.
    val renderer = remember(creationStore) { CreativeProjectRenderer(creationStore) }
    // Keyed on the address, so slots are refreshed on first display and whenever another device,
    // or none, is connected.
    LaunchedEffect(device?.address) { controller.refreshApplicationSlots() }
    // Each new configuration restarts this effect, cancelling any render still running, and covers
    // are rebuilt on the IO dispatcher. A null configuration leaves the previous covers as they
    // are.
    LaunchedEffect(configuration) {
        if (configuration == null) return@LaunchedEffect
        coversLoading.value = true
        covers.value = withContext(Dispatchers.IO) {
            standardApplicationCovers(configuration, controller.applicationSlotStore, creationStore, renderer)
        }
        coversLoading.value = false
    }
    // This runs each time the transfer value changes, passing the current transfer and the
    // controller to DismissProjectionTransferAfterSync.
    LaunchedEffect(state.projectionTransfer) {
        DismissProjectionTransferAfterSync(state.projectionTransfer, controller).invoke()
    }
    Column(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // No ready device, no configuration and a single-application device all show the same
        // hint.
        if (device == null || configuration == null || !device.supportsMultipleApplications) {
            InkakoText("请先连接支持多应用的蓝牙设备", color = InkakoColors.textSecondary, fontSize = 14.sp)
            return@Column
        }
        InkakoText(device.name, color = InkakoColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // The dirty slots are counted: 2 gives "2 个应用待同步", and 0 gives "应用已同步".
        InkakoText(
            configuration.slots.count { it.isDirty }.let { if (it > 0) "$it 个应用待同步" else "应用已同步" },
            color = InkakoColors.textSecondary,
            fontSize = 13.sp,
        )
        val slots = configuration.slots
        // The screen's width divided by its height, with the height raised to at least 1 to avoid
        // dividing by zero: 400×300 gives about 1.33.
        val screenRatio = device.profile.width.toFloat() / device.profile.height.coerceAtLeast(1)
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Cells are keyed by slotIndex, so reordering or changing one slot keeps the identity
            // of the others.
            items(slots.size, key = { slots[it].slotIndex }) { index ->
                CoverGridItemContent(slots, screenRatio, state, onOpenApplicationSlot, covers, coversLoading).invoke(this, index)
            }
        }
        // The button is disabled while state.sending is true, so a second sync cannot start from
        // here until the first ends.
        BluetoothScreenButton(if (state.sending) "正在同步" else "同步到设备", enabled = !state.sending) {
            controller.syncApplicationSlots()
        }
    }
}
