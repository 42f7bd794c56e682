/*
 * Claims one task by its code for the session, and wraps any thrown error in the returned Result.
 */
package com.android.inkako

internal suspend fun claimTaskResult(
    api: InkakoApi,
    session: AndroidUserSession,
    item: RemoteTaskItem,
): Result<RemoteTaskClaim> = runCatching {
    api.claimTask(
        token = session.token,
        code = item.code,
    )
}
