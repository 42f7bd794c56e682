/*
 * Shows one Bluetooth device's details and drives its firmware update. Two state machines meet
 * here. The local ota value goes from Idle to Checking, then to UpToDate, Available or Failed,
 * then from Available to Downloading, and back to Idle once the controller accepts the package.
 * From then on, the controller's state.dfuState carries the update. An attempt record, armed at
 * that moment, lets a LaunchedEffect report the final outcome to the server with the duration and
 * the last percent. While a DFU is preparing or in progress, the screen offers only abort.
 */
package com.android.inkako

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.bluetooth.AndroidDfuState
import com.android.inkako.bluetooth.BluetoothFirmwareCheckRequest
import com.android.inkako.bluetooth.BluetoothFirmwareOtaState
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.launch

/**
 * The connected (else the saved) Bluetooth device: its telemetry and the firmware update, which
 * checks with the server, downloads the package, hands it to the controller's Nordic DFU and
 * reports how the update ended.
 */
@Composable
internal fun DeviceDetailScreen(
    controller: BluetoothNdbController,
    state: BluetoothNdbUiState,
    api: InkakoApi,
    session: AndroidUserSession,
) {
    // This scope runs the check and download coroutines and cancels them when the screen leaves.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The DFU service shows its progress as a notification, which needs this permission from Android 13.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // ota is held in remember, so it lasts only as long as this composition.
    var ota by remember { mutableStateOf<BluetoothFirmwareOtaState>(BluetoothFirmwareOtaState.Idle) }
    // attempt is non-null from the moment the controller accepts a package until the DFU reaches
    // an end state; it carries the request, the firmware and the start time for the report.
    var attempt by remember { mutableStateOf<BluetoothFirmwareOtaAttempt?>(null) }
    // The last Progress percent, kept so that an abort or failure can report how far the update
    // got.
    var lastPercent by remember { mutableIntStateOf(0) }
    // The connected device is used only when the connection is ready; otherwise the saved device
    // is used, which may be null.
    val device = state.connectedDevice?.takeIf { state.connectionReady } ?: state.savedDevice

    // The DFU's end is reported once per attempt.
    LaunchedEffect(state.dfuState) {
        val dfu = state.dfuState
        // Progress is recorded before the attempt check, so it is tracked even without an attempt;
        // a new attempt resets it to 0.
        if (dfu is AndroidDfuState.Progress) lastPercent = dfu.percent
        // Without an attempt, end states are shown but not reported.
        val current = attempt ?: return@LaunchedEffect
        // Only the three end states produce a report, for example Failed with "timeout" gives
        // ("failed", "timeout"); Preparing, Progress and Idle return early.
        val (status, message) = when (dfu) {
            AndroidDfuState.Completed -> "success" to null
            AndroidDfuState.Aborted -> "aborted" to "升级已取消"
            is AndroidDfuState.Failed -> "failed" to dfu.message
            else -> return@LaunchedEffect
        }
        // The attempt is cleared before the request, so a later end state without a new attempt is
        // not reported again, even if this request fails.
        attempt = null
        // A failed report is swallowed by runCatching and does not affect the screen.
        runCatching {
            api.reportBleFirmwareUpdateResult(
                request = current.request,
                firmware = current.firmware,
                userId = session.id.takeIf { it > 0 }?.toString(),
                status = status,
                stage = "dfu",
                progress = if (dfu == AndroidDfuState.Completed) 100 else lastPercent,
                durationMs = System.currentTimeMillis() - current.startedAtMs,
                errorMessage = message,
            )
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Without a connected or saved device, only the hint is shown.
        if (device == null) {
            InkakoText("没有蓝牙设备", color = InkakoColors.textSecondary, fontSize = 14.sp)
            return@Column
        }
        // A blank name falls back to the address.
        InkakoText(device.name.ifBlank { device.address }, color = InkakoColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        InkakoText(device.subtitle, color = InkakoColors.textSecondary, fontSize = 13.sp)
        val telemetry = state.telemetry
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(InkakoColors.surface).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Rows with a null value are skipped. Battery 80 with charging true shows "80%（充电中）",
            // and null or false charging shows "80%". The hardware row uses the revision and falls
            // back to the model.
            listOf(
                "电量" to telemetry.batteryPercent?.let { "$it%" + if (telemetry.charging == true) "（充电中）" else "" },
                "电压" to telemetry.voltageMv?.let { "$it mV" },
                "固件版本" to telemetry.firmwareVersion,
                "软件版本" to telemetry.softwareRevision,
                "硬件版本" to (telemetry.hardwareRevision ?: telemetry.hardwareModel),
                "型号" to telemetry.modelNumber,
                "制造商" to telemetry.manufacturerName,
                "序列号" to telemetry.serialNumber,
                "系统 ID" to telemetry.systemId,
                "地址" to device.address,
            ).forEach { (label, value) ->
                if (value != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        InkakoText(label, modifier = Modifier.weight(0.35f), color = InkakoColors.textSecondary, fontSize = 13.sp)
                        InkakoText(value, modifier = Modifier.weight(0.65f), color = InkakoColors.textPrimary, fontSize = 13.sp)
                    }
                }
            }
            // Refresh is offered only on a ready connection; a saved but unconnected device shows
            // whatever telemetry the state holds.
            if (state.connectionReady) {
                OutlinedButton(onClick = { controller.refreshTelemetry() }) { InkakoText("刷新") }
            }
        }

        InkakoText("固件升级", color = InkakoColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        when (val dfu = state.dfuState) {
            is AndroidDfuState.Preparing -> InkakoText("正在准备升级 ${dfu.deviceName}", color = InkakoColors.textSecondary, fontSize = 13.sp)
            is AndroidDfuState.Progress -> {
                InkakoText("正在升级 ${dfu.percent}%（${dfu.currentPart}/${dfu.totalParts}）", color = InkakoColors.textSecondary, fontSize = 13.sp)
                // The percent becomes a fraction for the bar: 37 gives 0.37.
                LinearProgressIndicator(progress = { dfu.percent / 100f }, modifier = Modifier.fillMaxWidth(), color = InkakoColors.brand)
            }
            // A completed update on a connection that is not ready yet shows the reconnecting
            // text.
            AndroidDfuState.Completed -> InkakoText(if (state.connectionReady) "升级完成" else "升级完成，正在重新连接设备", color = InkakoColors.success, fontSize = 13.sp)
            AndroidDfuState.Aborted -> InkakoText("升级已取消", color = InkakoColors.warning, fontSize = 13.sp)
            is AndroidDfuState.Failed -> InkakoText("升级失败：${dfu.message}", color = InkakoColors.danger, fontSize = 13.sp)
            AndroidDfuState.Idle -> Unit
        }
        // Returning here while the DFU prepares or runs hides the check and download buttons, so
        // no second update can start from this screen.
        val dfuRunning = state.dfuState is AndroidDfuState.Preparing || state.dfuState is AndroidDfuState.Progress
        if (dfuRunning) {
            BluetoothScreenButton("取消升级") { controller.abortFirmwareUpdate() }
            return@Column
        }
        when (val current = ota) {
            BluetoothFirmwareOtaState.Idle -> Unit
            BluetoothFirmwareOtaState.Checking -> InkakoText("正在检查更新", color = InkakoColors.textSecondary, fontSize = 13.sp)
            is BluetoothFirmwareOtaState.UpToDate -> InkakoText(
                "已是最新版本" + (current.currentVersion?.let { "（$it）" } ?: ""),
                color = InkakoColors.textSecondary,
                fontSize = 13.sp,
            )
            is BluetoothFirmwareOtaState.Available -> {
                InkakoText("发现新版本 ${current.firmware.version}", color = InkakoColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                current.firmware.releaseNotes?.let { InkakoText(it, color = InkakoColors.textSecondary, fontSize = 13.sp) }
            }
            is BluetoothFirmwareOtaState.Downloading -> {
                InkakoText("正在下载固件 ${current.firmware.version}", color = InkakoColors.textSecondary, fontSize = 13.sp)
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = InkakoColors.brand)
            }
            is BluetoothFirmwareOtaState.Failed -> InkakoText(current.message, color = InkakoColors.danger, fontSize = 13.sp)
        }
        // The download button appears only while a check has found firmware.
        val available = ota as? BluetoothFirmwareOtaState.Available
        if (available != null) {
            BluetoothScreenButton("下载并升级") {
                // The permission is requested only when the policy needs it and it is not yet
                // granted. launch does not wait for the answer, so the download starts at once.
                if (controller.permissionPolicy.notificationPermissionRequiredForDfu &&
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                // The request is built now, so the later report describes the device and telemetry
                // as they were when the update began.
                val request = firmwareCheckRequest(device, telemetry)
                // Downloading is set before the coroutine starts, which hides both buttons right
                // away.
                ota = BluetoothFirmwareOtaState.Downloading(available.firmware)
                scope.launch {
                    // Download, then hand the package to the controller. mapCatching turns a
                    // failed Result from startFirmwareUpdate into a failure, so either error ends
                    // in Failed with its message or the default text.
                    val started = runCatching { api.downloadBleFirmwarePackage(available.firmware) }
                        .mapCatching { controller.startFirmwareUpdate(it).getOrThrow() }
                    // Success returns ota to Idle and arms attempt and lastPercent; from here on,
                    // progress comes only from state.dfuState.
                    ota = started.fold(
                        onSuccess = {
                            lastPercent = 0
                            attempt = BluetoothFirmwareOtaAttempt(request, available.firmware, System.currentTimeMillis())
                            BluetoothFirmwareOtaState.Idle
                        },
                        onFailure = { BluetoothFirmwareOtaState.Failed(it.message ?: "固件下载失败") },
                    )
                }
            }
        } else if (ota != BluetoothFirmwareOtaState.Checking && ota !is BluetoothFirmwareOtaState.Downloading) {
            // The check is offered when ota is Idle, UpToDate or Failed; Checking and Downloading
            // are excluded, and Available is handled above.
            BluetoothScreenButton("检查固件更新") {
                ota = BluetoothFirmwareOtaState.Checking
                scope.launch {
                    // Available needs both updateAvailable and a firmware object; a true flag
                    // without firmware counts as up to date. The version falls back to the
                    // telemetry's firmware version, and a null version shows no parentheses.
                    ota = runCatching { api.checkBleFirmwareUpdate(firmwareCheckRequest(device, telemetry)) }.fold(
                        onSuccess = { result ->
                            val firmware = result.firmware
                            if (result.updateAvailable && firmware != null) {
                                BluetoothFirmwareOtaState.Available(firmware)
                            } else {
                                BluetoothFirmwareOtaState.UpToDate(result.currentVersion ?: telemetry.firmwareVersion)
                            }
                        },
                        onFailure = { BluetoothFirmwareOtaState.Failed(it.message ?: "检查更新失败") },
                    )
                }
            }
        }
    }
}

/** The device as the firmware server knows it, the same identity the style match sends. */
private fun firmwareCheckRequest(device: BluetoothNdbDevice, telemetry: BluetoothDeviceTelemetry): BluetoothFirmwareCheckRequest {
    // Missing identifiers fall back: serial and stable id use the address, and the hardware model
    // uses the profile's model name. model and targetModel both send the profile's model name,
    // while the revision fields may stay null.
    val profile = device.profile
    return BluetoothFirmwareCheckRequest(
        id = device.address,
        name = device.name,
        serialNumber = telemetry.serialNumber ?: device.address,
        stableDeviceId = device.stableApplicationIdentity ?: device.address,
        model = profile.modelName,
        hardwareModel = telemetry.hardwareModel ?: profile.modelName,
        targetModel = profile.modelName,
        screenPixelWidth = profile.width,
        screenPixelHeight = profile.height,
        colorCount = profile.colorMode.colorCount,
        firmwareVersion = telemetry.firmwareVersion,
        softwareVersion = telemetry.softwareRevision,
        hardwareRevision = telemetry.hardwareRevision,
        manufacturerName = telemetry.manufacturerName,
    )
}
