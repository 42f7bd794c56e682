/*
 * Chooses the check-in button's label from the shared claiming code and today's claim status,
 * shown as bold white 12sp text.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText

@Composable
internal fun RowScope.CheckinButtonLabel(
    checkinTask: RemoteTaskItem?,
    taskCenter: RemoteTaskCenter,
    claimingCode: MutableState<String>,
) {
    InkakoText(
        text = when {
            // Checked first, so a claim in progress outranks claimedToday; a null checkinTask
            // never matches, because claimingCode always holds a non-null String.
            claimingCode.value == checkinTask?.code -> "领取中"
            taskCenter.claimedToday -> "今日已签"
            else -> "立即签到"
        },
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
