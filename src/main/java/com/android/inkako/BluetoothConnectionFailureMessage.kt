package com.android.inkako

/**
 * User-facing reason shown under "连接失败". A switched-off adapter or a missing permission is named
 * first, since retrying cannot help until the user fixes it; otherwise the hint covers the usual
 * causes. The raw error stays in the developer line of the card.
 */
internal fun bluetoothConnectionFailureMessage(state: BluetoothNdbUiState): String = when {
    !state.supported -> "当前设备不支持蓝牙低功耗"
    !state.bluetoothEnabled -> "蓝牙已关闭，请打开蓝牙后重试"
    !state.permissionGranted -> "缺少蓝牙权限，请授权后重试"
    else -> "未能连接设备，请确认设备已开机并靠近手机后重试"
}
