package com.android.inkako.bluetooth

/** 蓝牙传输完成判定条件。 */
object BluetoothTransferCompletionPolicy {
    /** V2结束标记仅在颜色一致、索引为期望终索引且已就绪时确认完成。 */
    fun standardV2EndMarkerCanConfirm(
        usesV2: Boolean,
        colorMatches: Boolean,
        imageIndex: Int,
        expectedFinalImageIndex: Int?,
        finalMarkerArmedForActiveTransfer: Boolean
    ): Boolean =
        usesV2 && colorMatches &&
            expectedFinalImageIndex != null &&
            imageIndex == expectedFinalImageIndex &&
            finalMarkerArmedForActiveTransfer

    /** 索引为期望终索引且结束标记已就绪时确认完成。 */
    fun standardAbCanConfirm(
        imageIndex: Int,
        expectedFinalImageIndex: Int?,
        finalMarkerArmedForActiveTransfer: Boolean
    ): Boolean =
        expectedFinalImageIndex != null &&
            imageIndex == expectedFinalImageIndex &&
            finalMarkerArmedForActiveTransfer

    /** 队列为空、无响应写入进行中且已收到协议ACK时完成。 */
    fun protocolConfirmedTransferCanComplete(
        queueEmpty: Boolean,
        responseWriteInFlight: Boolean,
        protocolAckReceived: Boolean
    ): Boolean = queueEmpty && !responseWriteInFlight && protocolAckReceived

    /** 请求写入已结束且收到通知后方可继续。 */
    fun requestAndNotificationCanProceed(
        requestWriteInFlight: Boolean,
        notificationReceived: Boolean
    ): Boolean = !requestWriteInFlight && notificationReceived

    /** 使用V2且刷新已就绪时确认完成。 */
    fun standardV2RefreshCanConfirm(
        usesV2: Boolean,
        refreshArmedForActiveTransfer: Boolean
    ): Boolean = usesV2 && refreshArmedForActiveTransfer
}
