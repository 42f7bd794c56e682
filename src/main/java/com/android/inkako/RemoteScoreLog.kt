/*
 * Holds one score change entry: the amount, the resulting balance and its text fields.
 */
package com.android.inkako

internal data class RemoteScoreLog(
    val id: Long,
    val changeAmount: Int,
    val balanceAfter: Int,
    val scene: String,
    val reason: String,
    val remark: String,
    val createdAt: String,
)
