/*
 * Holds task center state: the balance, the check-in streak and reward, and the task groups and
 * items.
 */
package com.android.inkako

internal data class RemoteTaskCenter(
    val balance: Int,
    val streakCount: Int,
    val claimedToday: Boolean,
    val checkinReward: Int,
    val groups: List<RemoteTaskGroup>,
    val items: List<RemoteTaskItem>,
)
