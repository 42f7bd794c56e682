/*
 * Counts consecutive busy responses; a normal response or reset clears the count.
 */
package com.android.inkako.bluetooth

internal class StandardBusyRetryCoordinator(
    private val maxAttempts: Int = 10,
    private val retryDelayMs: Long = 3_000L
) {
    private var attempts = 0

    fun onBusy(): StandardBusyDecision {
        // The defaults give ten retries at 3000 ms, then Fail on every call until the count is
        // cleared.
        if (attempts >= maxAttempts) return StandardBusyDecision.Fail
        attempts += 1
        return StandardBusyDecision.Retry(attempts, retryDelayMs)
    }

    fun onNormalResponse() {
        attempts = 0
    }

    fun reset() {
        attempts = 0
    }
}
