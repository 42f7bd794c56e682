/*
 * Wraps the account deletion call so any thrown exception becomes a failed Result.
 */
package com.android.inkako

internal suspend fun deleteAccountResult(api: InkakoApi, session: AndroidUserSession): Result<Unit> {
    return runCatching { api.deleteAccount(session.token) }
}
