/*
 * Runs Nordic DFU firmware updates on a BLE device and reports each step to the caller as an
 * AndroidDfuState through onStateChange. The constructor creates the DFU notification channel and
 * registers a single progress listener. start checks its inputs and the package name, emits
 * Preparing and launches InkakoDfuService, keeping the returned controller as the sign that an
 * update is active. The listener clears that controller on completion, abort or error, and only
 * then will start accept a new update. abort works through the stored controller, and close
 * unregisters the listener.
 */
package com.android.inkako.bluetooth

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceController
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

class AndroidDfuManager(
    context: Context,
    private val onStateChange: (AndroidDfuState) -> Unit
) : AutoCloseable {
    /**
     * Only the application context is kept, so the manager holds no reference to a shorter-lived
     * context such as an Activity.
     */
    private val appContext: Context = context.applicationContext
    /**
     * start sets this, and the completed, aborted and error callbacks clear it. While it is
     * non-null, start refuses to run.
     */
    private var controller: DfuServiceController? = null

    /**
     * Connecting and starting events are only logged. Progress and the three end events are turned
     * into states.
     */
    private val listener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String) {
            Log.d(TAG, "DFU connecting $deviceAddress")
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            Log.d(TAG, "DFU starting $deviceAddress")
        }

        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            Log.d(TAG, "DFU $deviceAddress $percent% part=$currentPart/$partsTotal speed=$speed")
            // For example, 40 percent on part 1 of 2 becomes Progress(40, 1, 2).
            onStateChange(
                AndroidDfuState.Progress(
                    percent = percent,
                    currentPart = currentPart,
                    totalParts = partsTotal
                )
            )
        }

        override fun onDfuCompleted(deviceAddress: String) {
            Log.d(TAG, "DFU completed $deviceAddress")
            controller = null
            onStateChange(AndroidDfuState.Completed)
        }

        override fun onDfuAborted(deviceAddress: String) {
            Log.w(TAG, "DFU aborted $deviceAddress")
            controller = null
            onStateChange(AndroidDfuState.Aborted)
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String) {
            Log.e(
                TAG,
                "DFU error $deviceAddress error=$error type=$errorType message=$message"
            )
            controller = null
            onStateChange(
                AndroidDfuState.Failed(error = error, errorType = errorType, message = message)
            )
        }
    }

    init {
        DfuServiceInitiator.createDfuNotificationChannel(appContext)
        DfuServiceListenerHelper.registerProgressListener(appContext, listener)
    }

    /**
     * The name comes from the content resolver's display-name column. If the query throws, returns
     * no cursor or returns no row, the Uri's last path segment is used instead, or an empty string
     * if it has none. Any exception from normalizedPackageName is returned as a failed Result.
     */
    fun validatePackage(firmwarePackage: Uri): Result<String> = runCatching {
        val displayName = runCatching {
            appContext.contentResolver.query(
                firmwarePackage,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull() ?: firmwarePackage.lastPathSegment.orEmpty()

        DfuPackageCompatibility.normalizedPackageName(displayName)
    }

    fun start(
        deviceAddress: String,
        deviceName: String,
        family: BluetoothDeviceFamily,
        firmwareZip: Uri
    ): Result<Unit> = runCatching {
        // These checks run in order, and the first one that fails becomes a failed Result through
        // runCatching. No state is emitted and no service is started.
        require(family.supportsNordicDfu) { "$family does not support Nordic DFU on iOS" }
        require(controller == null) { "A DFU operation is already active" }
        require(deviceAddress.isNotBlank()) { "Missing BLE device address" }
        val packageName = validatePackage(firmwareZip).getOrThrow()
        Log.d(TAG, "DFU package accepted as Nordic ZIP payload $packageName")

        // Preparing is emitted before the service is launched, so it comes before any Progress
        // state.
        onStateChange(AndroidDfuState.Preparing(deviceName))
        // The bond is not kept and the service gets two retries. The returned controller marks the
        // update as active until a listener callback clears it.
        controller = DfuServiceInitiator(deviceAddress)
            .setDeviceName(deviceName)
            .setKeepBond(false)
            .setNumberOfRetries(2)
            .setZip(firmwareZip)
            .start(appContext, InkakoDfuService::class.java)
    }

    /**
     * Does nothing when no update is active. The Aborted state arrives later through onDfuAborted,
     * not from this call.
     */
    fun abort() {
        controller?.abort()
    }

    /**
     * A running update is not aborted here; it only stops receiving state callbacks.
     */
    override fun close() {
        DfuServiceListenerHelper.unregisterProgressListener(appContext, listener)
    }

    private companion object {
        const val TAG = "InkakoDfu"
    }
}
