/*
 * Manages the user's NFC devices: it lists what InkakoStore holds, starts scans from a dialog and
 * turns each new scan result into a stored device. Scan results arrive from outside as
 * nfcDeviceForTesting. An effect keyed on scanKey either opens the Jiaxian picker or calls
 * bindScannedNfcDevice, which matches a style through the API in the screen's coroutine scope and
 * then writes the store. The picker binds nothing itself: it returns its device through
 * onNfcDeviceRemovedFromTesting, and that new scan result passes through the same effect. The
 * device list is a copy of the store, re-read after every save or delete made here.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.inkakoTranslatedText
import com.android.inkako.nfc.JiaxianColorMode
import com.android.inkako.nfc.JiaxianPanel
import com.android.inkako.ui.theme.InkakoColors

/**
 * Body of the NfcDevices destination: the NFC state, the stored devices (newest first, the
 * projection device marked) with select and remove, and the connect dialog that scans a card.
 *
 * A scanned device (nfcDeviceForTesting) is bound here: a Jiaxian device first goes through the
 * model/colour picker, whose result replaces it (onNfcDeviceRemovedFromTesting); then its style is
 * matched, it is stored as the current device and handed to onNfcDeviceSelectedForProjection. A
 * failed style match still stores the device, without a style.
 */
@Composable
internal fun NfcDevicesScreen(
    store: InkakoStore,
    api: InkakoApi,
    session: AndroidUserSession,
    showDebugLogs: Boolean,
    nfcUiState: NfcUiState,
    nfcScanUiState: NfcScanUiState,
    nfcDeviceForTesting: AndroidNfcDevice?,
    nfcDeviceForProjection: AndroidNfcDevice?,
    nfcDebugLog: List<NfcDebugLogEntry>,
    onClearNfcDebugLog: () -> Unit,
    onRefreshNfcState: () -> Unit,
    onOpenNfcSettings: () -> Unit,
    onStartNfcScan: () -> Unit,
    onStopNfcScan: () -> Unit,
    onNfcDeviceRemovedFromTesting: (AndroidNfcDevice?) -> Unit,
    onNfcDeviceSelectedForProjection: (AndroidNfcDevice?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Read once, when the screen first composes. Store changes made elsewhere show up only after
    // one of this screen's actions re-reads it.
    val devices = remember { mutableStateOf(store.readNfcDevices()) }
    val showConnectDialog = remember { mutableStateOf(false) }
    // The bound device the connect card shows, and the style-match message while it has none.
    val recognizedDevice = remember { mutableStateOf<AndroidNfcDevice?>(null) }
    val styleMessage = remember { mutableStateOf("") }
    // A scanned Jiaxian device waiting for its panel model and colour.
    val pendingJiaxianDevice = remember { mutableStateOf<AndroidNfcDevice?>(null) }
    // Both selections are reset to 0 by the scan effect for each new Jiaxian scan, so the picker
    // never starts with the previous device's choice.
    val selectedPanelIdState = remember { mutableStateOf(0) }
    val selectedColorValueState = remember { mutableStateOf(0) }
    // Only Waiting and Reading count as scanning; any other scan state leaves nothing to stop.
    val isScanning = nfcScanUiState is NfcScanUiState.Waiting || nfcScanUiState is NfcScanUiState.Reading

    // A scan runs only while this screen shows its result, so leaving the screen stops it.
    val scanning by rememberUpdatedState(isScanning)
    val stopScan by rememberUpdatedState(onStopNfcScan)
    // Keyed on Unit, so without the updated values above, onDispose would see only the first
    // composition's flag and callback.
    DisposableEffect(Unit) {
        onDispose {
            if (scanning) stopScan()
        }
    }

    // Keyed on scanKey, so each scan result is bound once, even when the same card is read again.
    // A result already stored (same id and scan time) was bound on an earlier visit.
    LaunchedEffect(nfcDeviceForTesting?.scanKey) {
        // A null result, including the one left after the picker is closed, binds nothing.
        val scanned = nfcDeviceForTesting ?: return@LaunchedEffect
        // Both id and discovery time must match. Reading the same card again gives a new discovery
        // time, so that read is bound again; returning to the screen with an already stored result
        // is not.
        if (store.readNfcDevices().any { it.id == scanned.id && it.discoveredAtMillis == scanned.discoveredAtMillis }) {
            return@LaunchedEffect
        }
        // Picker path: nothing is stored yet. Binding waits until the picker sends back a
        // configured device.
        if (scanned.requiresJiaxianSelection) {
            selectedPanelIdState.value = 0
            selectedColorValueState.value = 0
            pendingJiaxianDevice.value = scanned
        } else {
            // The match is launched in the screen's scope, not the effect's. A later scanKey
            // therefore does not cancel a match in progress, and each match finishes on its own.
            bindScannedNfcDevice(scope, store, api, session, scanned, devices, recognizedDevice, styleMessage, onNfcDeviceSelectedForProjection)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        NfcStateCard(nfcUiState, "请先打开系统 NFC 后再连接设备。", onOpenNfcSettings)
        // Clears the connect card's last result before opening the dialog, then refreshes the NFC
        // state and starts a scan. The button stays enabled when NFC is Disabled; only Unavailable
        // turns it off.
        Button(
            onClick = {
                recognizedDevice.value = null
                styleMessage.value = ""
                showConnectDialog.value = true
                onRefreshNfcState()
                onStartNfcScan()
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = nfcUiState != NfcUiState.Unavailable,
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
        ) {
            InkakoText("连接 NFC 设备")
        }
        InkakoText(
            text = "已添加的设备",
            color = InkakoColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // The hint is shown only when the store holds no devices.
        if (devices.value.isEmpty()) {
            StatusCard(
                title = "暂无设备",
                detail = "点击“连接 NFC 设备”，将设备紧贴手机背部即可添加。",
                tone = StatusTone.Neutral,
            )
        }
        // Select saves the device as current, re-reads the list and then notifies the caller. The
        // highlight follows nfcDeviceForProjection, so it moves only once the caller passes the
        // new device back. Remove deletes by id, re-reads the list, and then clears the device
        // from projection, testing and the connect card wherever it is held, each matched by id.
        devices.value.forEach { device ->
            NfcStoredDeviceRow(
                device = device,
                current = device.id == nfcDeviceForProjection?.id,
                onSelect = {
                    store.saveNfcDevice(device, selectAsCurrent = true)
                    devices.value = store.readNfcDevices()
                    onNfcDeviceSelectedForProjection(device)
                },
                onRemove = {
                    store.deleteNfcDevice(device.id)
                    devices.value = store.readNfcDevices()
                    // The store leaves no current device after removing the current one.
                    if (nfcDeviceForProjection?.id == device.id) onNfcDeviceSelectedForProjection(null)
                    if (nfcDeviceForTesting?.id == device.id) onNfcDeviceRemovedFromTesting(null)
                    if (recognizedDevice.value?.id == device.id) recognizedDevice.value = null
                },
            )
        }
    }

    if (showConnectDialog.value) {
        // Rebuilt on each composition, so isScanning is current. It stops only a running scan, and
        // the same lambda handles both an outside tap and the card's own dismiss.
        val dismiss = {
            if (isScanning) onStopNfcScan()
            showConnectDialog.value = false
        }
        NfcDialogCard(onDismiss = dismiss) {
            NfcConnectCardContent(
                nfcState = nfcUiState,
                isScanning = isScanning,
                nfcScanState = nfcScanUiState,
                onOpenNfcSettings = onOpenNfcSettings,
                recognizedDevice = recognizedDevice.value,
                styleMessage = styleMessage.value,
                onStartScan = {
                    recognizedDevice.value = null
                    styleMessage.value = ""
                    onStartNfcScan()
                },
                showDebugLogs = showDebugLogs,
                debugLogs = nfcDebugLog,
                onClearDebugLogs = onClearNfcDebugLog,
                onDismiss = dismiss,
            )
        }
    }

    // Shown while a Jiaxian scan is pending. Each recomposition rebuilds the configuration from
    // the two selection states, which are also handed to the picker content.
    pendingJiaxianDevice.value?.let { scanned ->
        val configuration = scanned.jiaxianConfiguration
        // Any of jiaxianConfiguration, the panel and the colour mode can be null; if one of them
        // is, selectedConfiguration is null.
        val selectedPanel = JiaxianPanel.find(selectedPanelIdState.value)
        val selectedColorMode = JiaxianColorMode.fromWireValue(selectedColorValueState.value)
        val selectedConfiguration = if (configuration != null && selectedPanel != null && selectedColorMode != null) {
            configuration.selected(selectedPanel, selectedColorMode)
        } else {
            null
        }
        // Closing the picker drops the scanned device, so nothing is added.
        val dismiss = {
            pendingJiaxianDevice.value = null
            onNfcDeviceRemovedFromTesting(null)
        }
        // ProfileSelectionColumnContent returns a ColumnScope composable, which is invoked here
        // with the card's scope.
        NfcDialogCard(onDismiss = dismiss) {
            ProfileSelectionColumnContent(
                selectedPanelIdState = selectedPanelIdState,
                selectedColorValueState = selectedColorValueState,
                selectedPanel = selectedPanel,
                selectedConfiguration = selectedConfiguration,
                // The chosen device replaces the scan result and is bound like any other.
                onConfirm = { device ->
                    pendingJiaxianDevice.value = null
                    onNfcDeviceRemovedFromTesting(device)
                },
                onDismiss = dismiss,
            )(this)
        }
    }
}

// Matches the style, stores the device as current and makes it the projection device. A failed
// match is reported in styleMessage and the device is stored without a style.
private fun bindScannedNfcDevice(
    scope: CoroutineScope,
    store: InkakoStore,
    api: InkakoApi,
    session: AndroidUserSession,
    device: AndroidNfcDevice,
    devices: MutableState<List<AndroidNfcDevice>>,
    recognizedDevice: MutableState<AndroidNfcDevice?>,
    styleMessage: MutableState<String>,
    onNfcDeviceSelectedForProjection: (AndroidNfcDevice?) -> Unit,
) {
    // Set before the launch, so the connect card shows the matching message at once instead of a
    // previous result.
    recognizedDevice.value = null
    styleMessage.value = "正在匹配设备样式…"
    // Runs in the screen's scope; leaving the screen cancels a match that has not finished.
    scope.launch {
        // runCatching turns any exception from matchDeviceStyle into a failure. The copy then gets
        // a null panelStyle, replacing whatever style the scanned device carried.
        val match = runCatching { api.matchDeviceStyle(device, session.id) }
        val bound = device.copy(panelStyle = match.getOrNull())
        // Stored and re-read before the callback, so the list and the projection device both show
        // the bound copy, with or without a style.
        store.saveNfcDevice(bound, selectAsCurrent = true)
        devices.value = store.readNfcDevices()
        onNfcDeviceSelectedForProjection(bound)
        // On success the message clears and the card shows the device. On failure recognizedDevice
        // stays null, and the message ends with the exception's message, or its class name (for
        // example IOException) when the message is null.
        match.onSuccess {
            styleMessage.value = ""
            recognizedDevice.value = bound
        }.onFailure {
            styleMessage.value = "设备已添加，设备样式匹配失败：${it.message ?: it::class.java.simpleName}"
        }
    }
}

// One stored device: tapping it makes it the projection device; the bin removes it.
@Composable
private fun NfcStoredDeviceRow(
    device: AndroidNfcDevice,
    current: Boolean,
    onSelect: () -> Unit,
    onRemove: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // The current device gets a brand-tinted background at 10% alpha and a brand border; the
    // others get the raised surface and the plain border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (current) InkakoColors.brand.copy(alpha = 0.1f) else InkakoColors.surfaceRaised)
            .border(1.dp, if (current) InkakoColors.brand else InkakoColors.border, shape)
            .clickable(onClick = onSelect)
            .padding(start = 14.dp, top = 10.dp, bottom = 10.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            InkakoText(
                text = device.displayName,
                color = InkakoColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            InkakoText(
                text = device.description,
                color = InkakoColors.textSecondary,
                fontSize = 12.sp,
            )
            // The current device shows the current-device label; any other device shows its raw
            // id, cut to one line.
            InkakoText(
                text = if (current) "当前设备" else device.id,
                color = if (current) InkakoColors.brand else InkakoColors.textMuted,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
        // The icon button takes its own tap, so removing a device does not also select its row.
        IconButton(onClick = onRemove) {
            Icon(
                imageVector = Icons.Outlined.Delete,
                contentDescription = inkakoTranslatedText("删除"),
                tint = InkakoColors.danger,
            )
        }
    }
}

/** Nothing while NFC is ready; otherwise why it is not, with the way to the system NFC settings. */
@Composable
internal fun NfcStateCard(nfcUiState: NfcUiState, disabledDetail: String, onOpenNfcSettings: () -> Unit) {
    // Exhaustive over the three states. Unavailable shows only its card and no settings button.
    when (nfcUiState) {
        NfcUiState.Ready -> Unit
        NfcUiState.Disabled -> {
            StatusCard(
                title = "NFC 未开启",
                detail = disabledDetail,
                tone = StatusTone.Warning,
            )
            Button(
                onClick = onOpenNfcSettings,
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
            ) {
                InkakoText("打开系统 NFC 设置")
            }
        }
        NfcUiState.Unavailable -> {
            StatusCard(
                title = "不可用",
                detail = "这台 Android 设备没有可用的 NFC 硬件。",
                tone = StatusTone.Warning,
            )
        }
    }
}

/** The screen's dialogs: a card across the width, dismissed by [onDismiss]. */
@Composable
private fun NfcDialogCard(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth is false so the card can span the window width, less the 20 dp
    // padding on each side, instead of the platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = InkakoColors.surface),
            content = content,
        )
    }
}
