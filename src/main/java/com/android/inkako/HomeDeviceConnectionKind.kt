/*
 * Lists five device connection states, with an NFC case beside connected and disconnected.
 */
package com.android.inkako

internal enum class HomeDeviceConnectionKind {
    Connected,
    Connecting,
    Attention,
    Disconnected,
    Nfc,
}
