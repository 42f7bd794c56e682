/*
 * Reasons a characteristic cannot carry inkcard frames, as returned by transferChannelIssue.
 */
package com.android.inkako.bluetooth

internal enum class InkcardTransferChannelIssue {
    MISSING_WRITE_WITH_RESPONSE,
    MISSING_WRITE_WITHOUT_RESPONSE,
    FRAME_EXCEEDS_GATT_PAYLOAD,
}
