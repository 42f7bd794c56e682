/*
 * One page of user messages, with paging totals and an unread count.
 */
package com.android.inkako

internal data class RemoteUserMessagePage(
    val page: Int,
    val pageSize: Int,
    val total: Int,
    val unreadCount: Int,
    val items: List<RemoteUserMessage>,
)
