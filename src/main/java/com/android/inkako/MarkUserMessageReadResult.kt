/*
 * Marks a single message read by its id for the session, and any thrown error becomes a failed
 * Result.
 */
package com.android.inkako

internal suspend fun markUserMessageReadResult(
    api: InkakoApi,
    session: AndroidUserSession,
    message: RemoteUserMessage,
): Result<Unit> = runCatching {
    api.markUserMessageRead(
        session.token,
        message.id,
    )
}
