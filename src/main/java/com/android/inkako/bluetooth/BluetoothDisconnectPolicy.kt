/*
 * Turns a Bluetooth disconnect into three user-facing texts, picking one of three cases in
 * priority order.
 */
package com.android.inkako.bluetooth

object BluetoothDisconnectPolicy {
    /**
     * An active transfer wins even when a GATT status is given, which is then only appended in
     * parentheses; otherwise a non-null status means connection failure, else errorMessage is
     * null.
     */
    fun presentation(
        transferActive: Boolean,
        gattStatus: Int? = null,
    ): BluetoothDisconnectPresentation =
        if (transferActive) BluetoothDisconnectPresentation(
            statusMessage = "传输因蓝牙断开而停止",
            detailMessage = "发送、重试、控制命令和完成确认队列已全部清空${gattStatus?.let { "（GATT $it）" }.orEmpty()}",
            errorMessage = "蓝牙断开导致本次传输失败${gattStatus?.let { "（GATT $it）" }.orEmpty()}",
        ) else if (gattStatus != null) BluetoothDisconnectPresentation(
            statusMessage = "连接失败",
            detailMessage = "蓝牙 GATT 状态错误：$gattStatus",
            errorMessage = "连接失败：$gattStatus",
        ) else BluetoothDisconnectPresentation(
            statusMessage = "蓝牙已断开",
            detailMessage = "可重新扫描蓝牙设备",
            errorMessage = null,
        )
}
