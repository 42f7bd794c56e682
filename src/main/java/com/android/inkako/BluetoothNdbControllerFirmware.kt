package com.android.inkako

import android.net.Uri
import com.android.inkako.bluetooth.AndroidDfuManager

/**
 * Starts a Nordic DFU of the connected (else the saved) device with a downloaded package. The
 * GATT session is released once the DFU service is started; progress and the end arrive in
 * BluetoothNdbUiState.dfuState, and a completed update reconnects after DfuReconnectPolicy's delay.
 */
internal fun BluetoothNdbController.startFirmwareUpdate(firmwarePackage: Uri): Result<Unit> {
    val device = firmwareTarget()
        ?: return Result.failure(IllegalStateException("没有可升级的蓝牙设备"))
    val manager = dfuManager as? AndroidDfuManager
        ?: AndroidDfuManager(appContext, ::onDfuStateChanged).also { dfuManager = it }
    return manager.start(device.address, device.name, device.profile.family, firmwarePackage)
        .onSuccess { releaseForFirmwareUpdate(device) }
}

internal fun BluetoothNdbController.abortFirmwareUpdate() {
    (dfuManager as? AndroidDfuManager)?.abort()
}
