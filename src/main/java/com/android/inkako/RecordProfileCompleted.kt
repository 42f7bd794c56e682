package com.android.inkako

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reports the profile-complete task event in the background. A failure is dropped, as the profile
 * change it follows has already been saved.
 */
internal fun recordProfileCompleted(scope: CoroutineScope, api: InkakoApi, session: AndroidUserSession) {
    scope.launch {
        runCatching { api.recordProfileCompleted(session.token, session.id) }
    }
}
