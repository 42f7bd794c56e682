/*
 * Calls markAllUserMessagesRead for the session, and returns its Int or any thrown error as a
 * Result.
 */
package com.android.inkako

internal suspend fun markAllUserMessagesReadResult(
    api: InkakoApi,
    session: AndroidUserSession,
): Result<Int> = runCatching {
    api.markAllUserMessagesRead(session.token)
}
