/*
 * Pairs a connection kind with a text string that goes with it.
 */
package com.android.inkako

internal data class HomeDeviceConnectionPresentation(
    val kind: HomeDeviceConnectionKind,
    val text: String,
)
