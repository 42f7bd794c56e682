/*
 * Loads the task centre through loadTaskCenterResult and shows a balance card with the check-in
 * button, an error line, and a claim row for each task that is neither hidden nor the check-in.
 * Claims go through claim, which allows one at a time through claimingCode, passes the new balance
 * up through onSessionUpdated, then reloads the whole centre. Loading starts when the session
 * token is first seen or changes. Until the first load succeeds, only the error line can show.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors
import kotlinx.coroutines.launch

/** The task centre: the daily check-in, then the visible tasks with their claim buttons. A claim updates the session's points. */
@Composable
internal fun TaskCenterScreen(
    api: InkakoApi,
    session: AndroidUserSession,
    onSessionUpdated: (AndroidUserSession) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null until the first successful load; a failed reload keeps the last centre that loaded.
    val taskCenter = remember { mutableStateOf<RemoteTaskCenter?>(null) }
    // The code of the task being claimed, or empty when none is. It serves both as the one-claim
    // lock and as the marker for which button shows the claiming state.
    val claimingCode = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    // A successful reload replaces the centre but leaves any error text unchanged; only claim
    // clears it.
    fun reload() {
        scope.launch {
            loadTaskCenterResult(api, session)
                .onSuccess { taskCenter.value = it }
                .onFailure { errorMessage.value = it.message ?: "任务加载失败" }
        }
    }
    fun claim(item: RemoteTaskItem) {
        // Returns at once while another claim is running.
        if (claimingCode.value.isNotEmpty()) return
        claimingCode.value = item.code
        errorMessage.value = ""
        scope.launch {
            claimTaskResult(api, session, item)
                .onSuccess { onSessionUpdated(session.copy(score = it.balanceAfter)) }
                .onFailure { errorMessage.value = it.message ?: "领取失败" }
            // The lock is released after either outcome, then a reload fetches fresh claimed
            // flags, counts and balance. reload launches its own coroutine, so claim buttons are
            // enabled again before the new data arrives.
            claimingCode.value = ""
            reload()
        }
    }
    LaunchedEffect(session.token) { reload() }

    val center = taskCenter.value
    // Tasks from every group come first, then the top-level items, with repeated codes dropped and
    // the first copy kept. A task listed both in a group and at the top level therefore appears
    // once, which keeps the LazyColumn keys unique. Before any load the list is empty.
    val items = center?.let { loaded -> (loaded.groups.flatMap { it.items } + loaded.items).distinctBy { it.code } }.orEmpty()
    // The first check-in task found is the one the card's button claims. When there is none, the
    // button stays disabled.
    val checkinTask = items.firstOrNull { it.isCheckin }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(InkakoColors.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (center != null) {
            item {
                Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = InkakoColors.surface)) {
                    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            InkakoText("积分 ${center.balance}", color = InkakoColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            InkakoText("已连续签到 ${center.streakCount} 天 · 签到 +${center.checkinReward}", color = InkakoColors.textSecondary, fontSize = 12.sp)
                        }
                        // The button is enabled only when a check-in task exists, today's check-in
                        // is not yet claimed and no claim is running.
                        Button(
                            onClick = { checkinTask?.let(::claim) },
                            enabled = checkinTask != null && !center.claimedToday && claimingCode.value.isEmpty(),
                            colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
                        ) {
                            CheckinButtonLabel(checkinTask, center, claimingCode)
                        }
                    }
                }
            }
        }
        if (errorMessage.value.isNotBlank()) {
            item { InkakoText(errorMessage.value, color = InkakoColors.danger, fontSize = 13.sp) }
        }
        // The check-in task is left out here because the balance card already offers it.
        items(items.filter { !it.hidden && !it.isCheckin }, key = { it.code }) { item ->
            Row(modifier = Modifier.fillMaxWidth().background(InkakoColors.surface, RoundedCornerShape(14.dp)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    InkakoText(item.title, color = InkakoColors.textPrimary, fontWeight = FontWeight.Bold)
                    InkakoText("${item.subtitle} · ${item.currentCount}/${item.targetCount} · +${item.rewardScore}", color = InkakoColors.textSecondary, fontSize = 12.sp)
                }
                // A claimed task shows plain text instead of a button. Otherwise the button is
                // enabled only when the task can be claimed and no other claim is running.
                if (item.claimed) {
                    InkakoText("已领取", color = InkakoColors.textMuted, fontSize = 12.sp)
                } else {
                    TextButton(onClick = { claim(item) }, enabled = item.canClaim && claimingCode.value.isEmpty()) {
                        // Only the row whose code matches claimingCode shows the claiming label.
                        ClaimButtonLabel(claimingCode.value == item.code)
                    }
                }
            }
        }
    }
}
