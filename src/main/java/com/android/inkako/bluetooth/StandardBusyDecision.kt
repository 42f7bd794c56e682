/*
 * Models the answer to a busy response: retry after a delay, or fail.
 */
package com.android.inkako.bluetooth

sealed interface StandardBusyDecision {
    data class Retry(
        val attempt: Int,
        val delayMs: Long
    ) : StandardBusyDecision

    data object Fail : StandardBusyDecision
}
