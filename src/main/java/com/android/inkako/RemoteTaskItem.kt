/*
 * Describes one task with its reward, progress counts and claim state, and derives two flags from
 * its code.
 */
package com.android.inkako

internal data class RemoteTaskItem(
    val id: Long,
    val code: String,
    val title: String,
    val subtitle: String,
    val taskType: String,
    val rewardScore: Int,
    val currentCount: Int,
    val targetCount: Int,
    val status: String,
    val canClaim: Boolean,
    val claimed: Boolean
) {
    /**
     * Either the code or the task type alone is enough to mark a check-in.
     */
    val isCheckin: Boolean
        get() = code == "daily_checkin" || taskType == "checkin"

    /**
     * Matches only these two codes; taskType plays no part.
     */
    val hidden: Boolean
        get() = code == "watch_reward_video" || code == "redeem_code"
}
