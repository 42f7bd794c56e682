/*
 * One remote user message with its metadata and its read state.
 */
package com.android.inkako

internal data class RemoteUserMessage(
    val id: Long,
    val messageId: Long,
    val category: String,
    val type: String,
    val title: String,
    val body: String,
    val deepLink: String,
    val imageUrl: String,
    val readAt: String?,
    val createdAt: String,
) {
    /**
     * A readAt value that is null, blank or starts with "0001-" counts as unread.
     */
    val isRead: Boolean
        get() = !readAt.isNullOrBlank() && !readAt.startsWith("0001-")
}
