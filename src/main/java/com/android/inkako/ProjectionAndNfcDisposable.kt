/*
 * Detaches the activity's Compose update callbacks and stops its NFC projection, device scan and
 * APDU test once the owning effect is disposed.
 */
package com.android.inkako

import androidx.compose.runtime.DisposableEffectResult

/** Disposable that unregisters Compose callbacks and stops background NFC work. */
class ProjectionAndNfcDisposable(
    private val activity: MainActivity,
) : DisposableEffectResult {
    /**
     * Compose calls this when the owning DisposableEffect leaves composition or restarts because
     * its keys changed.
     */
    override fun dispose() {
        activity.projectionUpdate = null
        activity.nfcUpdate = null
        activity.nfcScanUpdate = null
        activity.nfcDeviceUpdate = null
        activity.nfcDebugLogUpdate = null
        activity.nfcApduUpdate = null
        activity.stopNfcProjection()
        activity.stopNfcDeviceScan()
        activity.stopNfcApduTest()
    }
}
