/*
 * Pairs a slot index with a BluetoothNdbDevice for one editing session.
 */
package com.android.inkako

internal data class ApplicationEditorSession(
    val slotIndex: Int,
    val device: BluetoothNdbDevice,
)
