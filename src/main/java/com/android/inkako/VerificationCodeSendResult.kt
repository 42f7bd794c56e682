/*
 * Result of sending a code: a message and the cooldown interval in seconds.
 */
package com.android.inkako

data class VerificationCodeSendResult(
    val message: String,
    val intervalSeconds: Int,
)
