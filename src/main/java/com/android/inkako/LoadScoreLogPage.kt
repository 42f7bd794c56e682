/*
 * Requests one page of score logs with a fixed page size of 20, wrapping any failure in a Result.
 */
package com.android.inkako

@Suppress("TooGenericExceptionCaught")
internal suspend fun loadScoreLogPage(
    api: InkakoApi,
    session: AndroidUserSession,
    requestPage: Int,
): Result<RemoteScoreLogPage> = runCatching { api.scoreLogs(session.token, requestPage, 20) }
