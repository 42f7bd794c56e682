package com.android.inkako

import androidx.compose.runtime.MutableState

/**
 * 清空详情页目的地。
 *
 * @param detail 详情页状态。
 */
internal fun clearDetail(detail: MutableState<AppDestination?>) {
    // Null means no detail destination is set; readers of this state see the change.
    detail.value = null
}
