/*
 * Drives the projection preview and APDU debug screens inside a Robolectric activity and checks
 * the callbacks they fire. Each test sets the screen content and then works only through the
 * merged semantics tree: `nodes` finds the single Compose root under the window, `node` picks a
 * node by its text, and actions are invoked directly rather than through touches. `settle` pumps
 * the paused main looper until a condition holds or 15 seconds pass. The preview test checks the
 * payload sent for an NFC target, and the debug test checks the lines sent and that closing the
 * screen during a running test stops it.
 */
package com.android.inkako

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import com.android.inkako.nfc.JiaxianNfcProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// The ProjectionPreview and NfcApduDebug screens driven through their semantics.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NfcScreensTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity that is
     * already resumed.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Depth-first walk from a view that collects every view implementing RootForTest, including
     * the view it starts from.
     */
    private fun composeRoots(view: View): List<RootForTest> =
        (if (view is RootForTest) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { composeRoots(group.getChildAt(it)) } } ?: emptyList())

    /**
     * `single()` throws if the window holds no Compose root or more than one. Merging lets a
     * clickable container carry the text of its children.
     */
    private fun nodes(): List<SemanticsNode> =
        composeRoots(activity.window.decorView).single().semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    /**
     * Matches a node whose static text or editable text equals `text` exactly; `first` throws if
     * no node matches.
     */
    private fun node(text: String): SemanticsNode = nodes().first { node ->
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text } ||
            node.config.getOrElse(SemanticsProperties.EditableText) { AnnotatedString("") }.text == text
    }

    /**
     * The loop does not fail on timeout; a condition that never holds just lets the test go on to
     * its assertions after 15 seconds.
     */
    private fun settle(until: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 15_000
        do {
            // Each round idles the main looper ten times with short real sleeps, so work finishing
            // on other threads can post back and be run.
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        } while (!until() && System.currentTimeMillis() < end)
    }

    @Test
    fun previewForAnNfcDeviceSendsItsPreparedPayload() {
        // The NFC target is built from a fixed device configuration parsed from hex.
        val device = NfcDeviceProtocol.parseDeviceConfig(JiaxianNfcProtocol.hexToBytes("C104DEADBEEFA0078F002000800128"))
        val source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val request = ProjectionPreviewRequest(7, source, "black", ProjectionPreviewTarget.Nfc(device), null)
        // Collects every payload passed to `onContinuePreparedProjection`, which is the only
        // callback the test records.
        val sent = mutableListOf<ProjectionPayload>()
        activity.setContent {
            ProjectionPreviewScreen(
                request = request, projectionUiState = ProjectionUiState.Idle, bluetoothSending = false,
                onStartProjection = {}, onContinuePreparedProjection = { sent += it }, onStopProjection = {}, onSendBluetooth = {},
            )
        }
        // Written as a lambda so each call reads the button's current semantics and not a stale
        // snapshot.
        val send = { node("发送到NFC") }
        // Waits until the button loses its Disabled property, which is what the click below relies
        // on.
        settle { send().config.getOrElse(SemanticsProperties.Disabled) { null } == null }
        send().config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        // 296 x 128, all black: every bit set.
        assertEquals(19, sent.single().apduCommands.size)
        assertTrue(sent.single().bytes.all { it == 0xFF.toByte() })
    }

    @Test
    fun apduLinesAreSentAndARunningTestStopsWhenTheScreenCloses() {
        // Each entry is the list of lines handed to one write request.
        val written = mutableListOf<List<String>>()
        var stops = 0
        // The test state is held outside the screen so the test can move it to Waiting later.
        val state = mutableStateOf<NfcApduTestUiState>(NfcApduTestUiState.Idle)
        val visible = mutableStateOf(true)
        activity.setContent {
            // When `visible` turns false the screen leaves the composition, and that is the point
            // where the stop callback is expected.
            if (visible.value) NfcApduDebugScreen(
                nfcUiState = NfcUiState.Ready, nfcApduTestUiState = state.value, nfcDebugLog = emptyList(),
                onClearNfcDebugLog = {}, onOpenNfcSettings = {},
                onProjectionDataWriteRequested = { written += it }, onStopProjectionDataWrite = { stops++ },
            )
        }
        settle()
        // The first node offering SetText is taken as the APDU input field.
        val field = nodes().first { it.config.contains(SemanticsActions.SetText) }
        // The assertion below requires one entry per line, each line kept as typed, spaces
        // included.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("00D1000000\nF0 DB 02 00 00"))
        settle()
        // The list is checked with no settle in between, so the click must call the write callback
        // synchronously.
        node("发送 APDU").config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(listOf(listOf("00D1000000", "F0 DB 02 00 00")), written)

        state.value = NfcApduTestUiState.Waiting("请将 NFC 设备贴近手机背面以执行 APDU。")
        settle()
        visible.value = false
        settle()
        // The count covers the whole test, so a stop fired by the send or by the state change
        // alone would also break it.
        assertEquals(1, stops)
    }
}
