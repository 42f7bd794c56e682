package com.android.inkako

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.android.inkako.nfc.JiaxianNfcConfiguration
import com.android.inkako.nfc.JiaxianNfcProtocol
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The NfcDevices screen binding a scanned device, with no style server answering.
@RunWith(RobolectricTestRunner::class)
class NfcDevicesScreenTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val store = InkakoStore(activity)
    // A loopback port nobody listens on: the style match fails.
    private val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    private val api = InkakoApi("http://127.0.0.1:$closedPort", activity.applicationContext)
    private val scanned = mutableStateOf<AndroidNfcDevice?>(null)
    private val selected = mutableListOf<AndroidNfcDevice?>()

    private fun show() = activity.setContent {
        NfcDevicesScreen(
            store = store, api = api, session = AndroidUserSession(), showDebugLogs = false,
            nfcUiState = NfcUiState.Ready, nfcScanUiState = NfcScanUiState.Idle,
            nfcDeviceForTesting = scanned.value, nfcDeviceForProjection = null, nfcDebugLog = emptyList(),
            onClearNfcDebugLog = {}, onRefreshNfcState = {}, onOpenNfcSettings = {}, onStartNfcScan = {}, onStopNfcScan = {},
            onNfcDeviceRemovedFromTesting = { scanned.value = it },
            onNfcDeviceSelectedForProjection = { selected += it },
        )
    }

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun scannedDeviceIsStoredAndSelectedWhenTheStyleMatchFails() {
        show()
        val device = NfcDeviceProtocol.parseDeviceConfig(JiaxianNfcProtocol.hexToBytes("C104DEADBEEFA0078F003000800128"))
        scanned.value = device
        idleUntil { selected.isNotEmpty() }
        assertEquals(device.id, selected.single()?.id)
        assertNull(selected.single()?.panelStyle)
        assertEquals(listOf(device.id), store.readNfcDevices().map { it.id })
        assertEquals(device.id, store.readCurrentNfcDevice()?.id)
    }

    @Test
    fun jiaxianDeviceWaitsForItsModel() {
        show()
        scanned.value = JiaxianNfcConfiguration("04C0FFEE").toAndroidNfcDevice()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(selected.isEmpty())
        assertTrue(store.readNfcDevices().isEmpty())
    }
}
