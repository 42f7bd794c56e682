/*
 * Holds one page of score log entries with the current balances and paging totals.
 */
package com.android.inkako

internal data class RemoteScoreLogPage(
    val balance: Int,
    val permanentBalance: Int,
    val packageBalance: Int,
    val page: Int,
    val pageSize: Int,
    val total: Int,
    val items: List<RemoteScoreLog>,
)
