/*
 * Fetches the task center for the session token, and any thrown error becomes a failed Result.
 */
package com.android.inkako

internal suspend fun loadTaskCenterResult(
    api: InkakoApi,
    session: AndroidUserSession,
): Result<RemoteTaskCenter> = runCatching {
    api.taskCenter(session.token)
}
