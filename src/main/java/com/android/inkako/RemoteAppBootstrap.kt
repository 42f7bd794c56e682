/*
 * Feature switches with defaults: reward video, AI generation, beta application and archive
 * retention start off or at zero, while all four login methods start enabled.
 */
package com.android.inkako

internal data class RemoteAppBootstrap(
    val rewardVideoEnabled: Boolean = false,
    val aiGenerationEnabled: Boolean = false,
    val aiGenerationArchiveRetentionDays: Int = 0,
    val betaApplicationEnabled: Boolean = false,
    val appleLoginEnabled: Boolean = true,
    val smsLoginEnabled: Boolean = true,
    val emailLoginEnabled: Boolean = true,
    val passwordLoginEnabled: Boolean = true,
)
