/*
 * Four display tones for a status: neutral, active, success and warning.
 */
package com.android.inkako

internal enum class StatusTone {
    Neutral,
    Active,
    Success,
    Warning,
}
