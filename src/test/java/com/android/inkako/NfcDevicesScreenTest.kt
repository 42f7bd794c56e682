/*
 * Hosts NfcDevicesScreen in a bare ComponentActivity. The scan result sits in a Compose state that
 * the test writes, and every selection callback is appended to a list. After a write the test
 * pumps snapshot notifications and the main looper until the screen has acted, then reads the list
 * and the store to see what was bound and how often. Dialog buttons are pressed through the merged
 * semantics of the newest dialog's Compose root.
 */
package com.android.inkako

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import com.android.inkako.nfc.JiaxianNfcConfiguration
import com.android.inkako.nfc.JiaxianNfcProtocol
import java.net.InetAddress
import java.net.ServerSocket
import androidx.compose.runtime.snapshots.Snapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// The NfcDevices screen binding a scanned device, with no style server answering.
@RunWith(RobolectricTestRunner::class)
class NfcDevicesScreenTest {
    /**
     * The activity is set up with no content; show() attaches the screen later.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val store = InkakoStore(activity)
    // A loopback port nobody listens on: the style match fails.
    private val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    /**
     * No server answers on this port, so each style request from the screen fails.
     */
    private val api = InkakoApi("http://127.0.0.1:$closedPort", activity.applicationContext)
    /**
     * The removal callback writes back into this state, so the screen can clear its own scan
     * result.
     */
    private val scanned = mutableStateOf<AndroidNfcDevice?>(null)
    /**
     * Each selection is appended, so the size counts how many times a device was bound.
     */
    private val selected = mutableListOf<AndroidNfcDevice?>()
    /**
     * Toggled off and on to take the screen out of the composition and bring it back.
     */
    private val visible = mutableStateOf(true)

    private fun show() = activity.setContent {
        if (visible.value) NfcDevicesScreen(
            store = store, api = api, session = AndroidUserSession(), showDebugLogs = false,
            nfcUiState = NfcUiState.Ready, nfcScanUiState = NfcScanUiState.Idle,
            nfcDeviceForTesting = scanned.value, nfcDeviceForProjection = null, nfcDebugLog = emptyList(),
            onClearNfcDebugLog = {}, onRefreshNfcState = {}, onOpenNfcSettings = {}, onStartNfcScan = {}, onStopNfcScan = {},
            onNfcDeviceRemovedFromTesting = { scanned.value = it },
            onNfcDeviceSelectedForProjection = { selected += it },
        )
    }

    /**
     * Waits at most 15 s and returns quietly on timeout, leaving the assertions after it to report
     * the failure.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            // State written from the test reaches the composition only once the snapshot is applied.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Ten fixed rounds, for steps that have no condition to wait on.
     */
    private fun settle() = repeat(10) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    @Test
    fun scannedDeviceIsStoredAndSelectedWhenTheStyleMatchFails() {
        show()
        val device = NfcDeviceProtocol.parseDeviceConfig(JiaxianNfcProtocol.hexToBytes("C104DEADBEEFA0078F003000800128"))
        scanned.value = device
        idleUntil { selected.isNotEmpty() }
        assertEquals(device.id, selected.single()?.id)
        // The failed style match leaves the panel style unset, yet the device is still stored,
        // made current and selected.
        assertNull(selected.single()?.panelStyle)
        assertEquals(listOf(device.id), store.readNfcDevices().map { it.id })
        assertEquals(device.id, store.readCurrentNfcDevice()?.id)
    }

    private fun composeRoots(view: View): List<RootForTest> =
        (if (view is RootForTest) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { composeRoots(group.getChildAt(it)) } } ?: emptyList())

    // Clicks the clickable node whose merged text holds [text], in the dialog on top.
    private fun click(text: String) {
        // single() demands exactly one Compose root under the latest dialog's decor view.
        val root = composeRoots(ShadowDialog.getLatestDialog().window!!.decorView).single()
        // Merged semantics lift a label's text onto its clickable parent, so a button is found by
        // its caption.
        val node = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).first { node ->
            node.config.contains(SemanticsActions.OnClick) &&
                node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    @Test
    fun jiaxianDeviceIsBoundOnlyWithItsChosenModel() {
        show()
        scanned.value = JiaxianNfcConfiguration("04C0FFEE").toAndroidNfcDevice()
        settle()
        // A Jiaxian device with no chosen model is not stored on scan.
        assertTrue(store.readNfcDevices().isEmpty())

        click("152 x 152")
        click("黑白红")
        click("添加设备")
        idleUntil { selected.isNotEmpty() }
        val bound = store.readCurrentNfcDevice()!!
        assertEquals("04C0FFEE", bound.id)
        assertEquals(152, bound.screenWidth)
        // Black-white-red goes on the wire as 3.
        assertEquals(3, bound.jiaxianConfiguration?.colorMode?.wireValue)
        assertEquals(bound.id, selected.single()?.id)
    }

    @Test
    fun aResultBoundBeforeIsNotBoundAgainOnReturn() {
        val device = NfcDeviceProtocol.parseDeviceConfig(JiaxianNfcProtocol.hexToBytes("C104DEADBEEFA0078F003000800128"))
        // The result is set before the first composition, so the screen finds it already there
        // when first shown.
        scanned.value = device
        show()
        idleUntil { selected.isNotEmpty() }
        val other = JiaxianNfcConfiguration("04").toAndroidNfcDevice().copy(id = "OTHER")
        // Another device is made current, so a second binding of the scan result would overwrite
        // it.
        store.saveNfcDevice(other, selectAsCurrent = true)
        // The destination is left and shown again with the same scan result.
        visible.value = false
        settle()
        visible.value = true
        settle()
        // Current stays OTHER and the callback fired once, so the returning screen did not bind
        // the same result again.
        assertEquals("OTHER", store.readCurrentNfcDevice()?.id)
        assertEquals(1, selected.size)
    }
}
