/*
 * Carries a task claim's outcome: the balance afterwards, the base score and the bonus score.
 */
package com.android.inkako

internal data class RemoteTaskClaim(
    val balanceAfter: Int,
    val scoreAmount: Int,
    val bonusScore: Int
)
