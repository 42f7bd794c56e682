/*
 * Outcomes of a projection run, each with a progress percentage. Completed and Cancelled have
 * preset default messages, while AwaitingReconnect needs both its message and percentage supplied.
 */
package com.android.inkako.nfc

sealed interface MeikaiMifareProjectionAction {
    val percentage: Int

    data class Completed(
        val message: String = "屏幕刷新成功",
        override val percentage: Int = 100
    ) : MeikaiMifareProjectionAction

    data class AwaitingReconnect(
        val message: String,
        override val percentage: Int
    ) : MeikaiMifareProjectionAction

    data class Cancelled(
        val message: String = "投屏已取消",
        override val percentage: Int
    ) : MeikaiMifareProjectionAction
}
