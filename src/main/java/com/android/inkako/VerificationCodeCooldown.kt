/*
 * Works out resend cooldowns for verification codes. The interval from the server is first made a
 * positive Int. A retry timestamp is then derived from it, and the seconds still left are counted
 * from that timestamp.
 */
package com.android.inkako

const val DEFAULT_VERIFICATION_CODE_INTERVAL_SECONDS = 60

/**
 * Fractional, non-finite, non-positive or unparsable values fall back to 60, and oversized ones
 * clamp to Int.MAX_VALUE; for example, 90.0 gives 90 and "abc" gives 60.
 */
fun normalizeVerificationCodeIntervalSeconds(rawValue: Any?): Int {
    return when (rawValue) {
        is Byte -> rawValue.toLong()
        is Short -> rawValue.toLong()
        is Int -> rawValue.toLong()
        is Long -> rawValue
        is Float -> rawValue.takeIf { it.isFinite() && it % 1.0f == 0.0f }?.toLong()
        is Double -> rawValue.takeIf { it.isFinite() && it % 1.0 == 0.0 }?.toLong()
        is Number -> rawValue.toString().toLongOrNull()
        is String -> rawValue.trim().toLongOrNull()
        else -> null
    }?.takeIf { it > 0L }
        ?.coerceAtMost(Int.MAX_VALUE.toLong())
        ?.toInt()
        ?: DEFAULT_VERIFICATION_CODE_INTERVAL_SECONDS
}

fun verificationCodeRetryAtMillis(nowMillis: Long, intervalSeconds: Int): Long {
    // An interval below 1 counts as one second, and the Long product cannot overflow.
    val cooldownMillis = intervalSeconds.coerceAtLeast(1) * 1_000L
    // The result saturates at Long.MAX_VALUE instead of wrapping.
    if (nowMillis > Long.MAX_VALUE - cooldownMillis) {
        return Long.MAX_VALUE
    }
    return nowMillis + cooldownMillis
}

fun remainingVerificationCodeSeconds(retryAtMillis: Long, nowMillis: Long): Int {
    val remainingMillis = retryAtMillis - nowMillis
    if (remainingMillis <= 0L) {
        return 0
    }
    // Rounds up, so 1,001 ms left shows as 2 seconds.
    val seconds = remainingMillis / 1_000L + if (remainingMillis % 1_000L == 0L) 0L else 1L
    return seconds.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}
