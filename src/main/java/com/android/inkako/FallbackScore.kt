/*
 * Fetches the score summary and converts it to Int, giving null instead of throwing on any
 * failure.
 */
package com.android.inkako

internal suspend fun fallbackScore(api: InkakoApi, session: AndroidUserSession): Int? =
    runCatching { api.scoreSummary(session.token) }.getOrNull()?.toInt()
