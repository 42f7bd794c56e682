/*
 * Builds the activity's Compose screen, which shows a privacy consent gate first and the main app
 * afterwards. Shared-image, NFC, projection, scan, APDU-test and debug-log values live in
 * remembered Compose state. The activity pushes new values into that state through callback
 * properties that DisposableEffects register and later set back to null. User actions coming from
 * InkakoApp go to activity methods. Consent must be committed before the NFC adapter is fetched
 * and the main screen appears.
 */
package com.android.inkako

import android.content.Intent
import android.content.SharedPreferences
import android.nfc.NfcAdapter
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.android.inkako.localization.InkakoToast

/**
 * consentAlreadyGranted only seeds the first remembered value, because remember has no key that
 * would re-read it.
 */
internal class MainActivityContent(
    private val activity: MainActivity,
    private val legalPageRootUrl: String,
    private val privacyPreferences: SharedPreferences,
    private val consentAlreadyGranted: Boolean,
) {
    @Composable
    operator fun invoke() {
        var hasAcceptedPrivacyPolicy by remember { mutableStateOf(consentAlreadyGranted) }
        // Starts from a URI the activity received before composition; later shares arrive through
        // sharedImageUpdate.
        var sharedImageUri by remember { mutableStateOf(activity.pendingSharedImageUri) }
        DisposableEffect(Unit) {
            // The lambda captures the delegated state variable, so an assignment from the activity
            // triggers recomposition.
            activity.sharedImageUpdate = { uri -> sharedImageUri = uri }
            onDispose {
                activity.sharedImageUpdate = null
            }
        }
        if (!hasAcceptedPrivacyPolicy) {
            // commit() writes synchronously and returns success. On failure the flag stays false,
            // so the dialog remains and the user can accept again.
            PrivacyConsentDialog(
                legalPageRootUrl = legalPageRootUrl,
                onAccepted = {
                    val saveResult = privacyPreferences
                        .edit()
                        .putInt(
                            "accepted_policy_version",
                            2,
                        )
                        .commit()

                    if (saveResult) {
                        // The NFC adapter is only obtained once consent has been stored.
                        activity.nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
                        hasAcceptedPrivacyPolicy = true
                    } else {
                        InkakoToast.makeText(
                            activity,
                            "授权状态保存失败，请重试",
                            InkakoToast.LENGTH_SHORT,
                        ).show()
                    }
                },
                onDeclined = {
                    activity.finishAndRemoveTask()
                },
            )
            // The early return skips everything below, so these states are first remembered on the
            // recomposition after hasAcceptedPrivacyPolicy becomes true.
            return
        }

        // Read once on first composition; onRefreshNfcState re-reads it on demand.
        var nfcUiState by remember { mutableStateOf<NfcUiState>(activity.readNfcState()) }
        var projectionUiState by remember { mutableStateOf<ProjectionUiState>(ProjectionUiState.Idle) }
        var nfcScanUiState by remember { mutableStateOf<NfcScanUiState>(NfcScanUiState.Idle) }
        var nfcApduTestUiState by remember { mutableStateOf<NfcApduTestUiState>(NfcApduTestUiState.Idle) }
        var nfcDeviceForTestingState by remember { mutableStateOf<AndroidNfcDevice?>(null) }
        // No activity callback sets this; only onNfcDeviceSelectedForProjection changes it, and
        // that handler mirrors the value into activity.currentNfcDeviceForProjection.
        var nfcDeviceForProjectionState by remember { mutableStateOf<AndroidNfcDevice?>(null) }
        var nfcDebugLogState by remember { mutableStateOf<List<NfcDebugLogEntry>>(emptyList()) }
        DisposableEffect(Unit) {
            activity.projectionUpdate = { projectionUiState = it }
            activity.nfcUpdate = { nfcUiState = it }
            activity.nfcScanUpdate = { nfcScanUiState = it }
            activity.nfcDeviceUpdate = { nfcDeviceForTestingState = it }
            activity.nfcApduUpdate = { nfcApduTestUiState = it }
            // Newest entry first, keeping at most 80 entries.
            activity.nfcDebugLogUpdate = { entry ->
                nfcDebugLogState = (listOf(entry) + nfcDebugLogState).take(80)
            }
            // Clearing every callback stops the activity from writing into state that belongs to a
            // composition which no longer exists.
            onDispose {
                activity.projectionUpdate = null
                activity.nfcUpdate = null
                activity.nfcScanUpdate = null
                activity.nfcDeviceUpdate = null
                activity.nfcApduUpdate = null
                activity.nfcDebugLogUpdate = null
            }
        }

        // onNfcDebugLog caps entries the same way as the activity callback. With 80 stored
        // entries, adding one builds a list of 81, and take(80) drops the oldest.
        InkakoApp(
            sharedImageUri = sharedImageUri,
            onSharedImageConsumed = {
                activity.pendingSharedImageUri = null
                sharedImageUri = null
            },
            nfcUiState = nfcUiState,
            projectionUiState = projectionUiState,
            nfcScanUiState = nfcScanUiState,
            nfcApduTestUiState = nfcApduTestUiState,
            nfcDeviceForTesting = nfcDeviceForTestingState,
            nfcDeviceForProjection = nfcDeviceForProjectionState,
            nfcDebugLog = nfcDebugLogState,
            onNfcDebugLog = { entry ->
                nfcDebugLogState = (listOf(entry) + nfcDebugLogState).take(80)
            },
            onClearNfcDebugLog = {
                nfcDebugLogState = emptyList()
            },
            onRefreshNfcState = { nfcUiState = activity.readNfcState() },
            onOpenNfcSettings = {
                activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
            },
            onStartProjection = { bitmap -> activity.startNfcProjection(bitmap) },
            onContinuePreparedProjection = { payload ->
                activity.beginPreparedNfcProjection(payload)
            },
            onStopProjection = {
                activity.stopNfcProjection()
                projectionUiState = ProjectionUiState.Idle
            },
            onStartNfcScan = { activity.startNfcDeviceScan() },
            onStopNfcScan = { activity.stopNfcDeviceScan() },
            onNfcDeviceRemovedFromTesting = { device ->
                nfcDeviceForTestingState = device
                if (device == null) {
                    // Only clearing the testing device resets the scan state; a non-null device
                    // leaves the scan state as it is.
                    nfcScanUiState = NfcScanUiState.Idle
                }
            },
            onNfcDeviceSelectedForProjection = { device ->
                nfcDeviceForProjectionState = device
                activity.currentNfcDeviceForProjection = device
            },
            onProjectionDataWriteRequested = { payloads ->
                activity.startNfcApduTest(payloads)
            },
            onStopProjectionDataWrite = { activity.stopNfcApduTest() },
        )
    }
}
