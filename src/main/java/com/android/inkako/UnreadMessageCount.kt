/*
 * Calls userMessages with the arguments 1 and 1 and keeps only unreadCount from the response; any
 * thrown error gives null instead of a count.
 */
package com.android.inkako

internal suspend fun unreadMessageCount(
    api: InkakoApi,
    session: AndroidUserSession,
): Int? = runCatching {
    api.userMessages(
        session.token,
        1,
        1,
    ).unreadCount
}.getOrNull()
