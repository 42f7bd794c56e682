/*
 * Hosts individual Bluetooth composables (the scan screen, 我的设备, device detail, device
 * applications with the transfer sheet) in a bare ComponentActivity, with a real
 * BluetoothNdbController talking to a StandInBlePeripheral. The controller's state callback writes
 * into a mutableStateOf that each screen reads, so the screens recompose as the controller
 * changes. Except for the scan test, the device is connected through the controller before
 * setContent, and the screen is then driven by clicking semantics nodes found by exact text and by
 * polling with runUntil.
 */
package com.android.inkako

import android.Manifest
import android.bluetooth.BluetoothManager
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
import androidx.compose.ui.semantics.getOrNull
import com.android.inkako.bluetooth.StandInBlePeripheral
import com.android.inkako.creation.CreativeProjectStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The Bluetooth screens hosted in a plain activity, driven through their semantics as a user taps
 * them, with the controller talking to the stand-in peripheral.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothScreensTest {
    private lateinit var activity: ComponentActivity
    private lateinit var controller: BluetoothNdbController
    /**
     * Holds the latest controller state; the screens read it in setContent, so each change
     * recomposes them.
     */
    private val state = mutableStateOf(BluetoothNdbUiState())

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(activity.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        controller = BluetoothNdbController(activity) { state.value = it }
        // Seeded with the controller's current state so the screen has a value before the first
        // callback.
        state.value = controller.state
    }

    @After
    fun tearDown() = controller.close()

    @Test
    fun scansAndConnectsFromTheScanScreen() {
        val peripheral = StandInBlePeripheral.standard(activity)
        var finished = false
        // The trailing lambda is the screen's finish callback, which the test records.
        activity.setContent { BluetoothDevicesScreen(controller, state.value, showDeveloperDetails = false) { finished = true } }
        idle()
        peripheral.advertise()
        click("开始扫描")
        // click() idles the looper, so the scan results are in state by now, and exactly one
        // device is expected.
        val device = state.value.devices.single()
        // A device with a blank name is listed under its address.
        click(device.name.ifBlank { device.address })
        runUntil { hasText("连接成功") }
        click("完成")
        assertTrue(finished)
        assertEquals(peripheral.address, state.value.connectedDevice?.address)
    }

    @Test
    fun myDevicesDisconnectsAndReconnectsTheSavedDevice() {
        val peripheral = connect(StandInBlePeripheral.standard(activity))
        val opened = mutableListOf<AppDestination>()
        // Destinations the screen asks to open are collected rather than navigated to.
        activity.setContent { DevicesScreen(controller, state.value, InkakoStore(activity), {}, { opened += it }) }
        idle()
        click("断开")
        assertTrue(hasText("未连接"))
        click("重新连接")
        runUntil { hasText("已连接") }
        // The reconnect is the peripheral's second connection.
        assertEquals(2, peripheral.connections)
        click("设备详情")
        assertEquals(listOf(AppDestination.DeviceDetail), opened)
    }

    @Test
    fun deviceDetailShowsTelemetryAndChecksForFirmware() {
        // use closes the server at the end of the block.
        InkakoStandInServer().start().use { server ->
            connect(StandInBlePeripheral.standard(activity))
            val api = InkakoApi(server.rootUrl, activity.applicationContext)
            activity.setContent { DeviceDetailScreen(controller, state.value, api, AndroidUserSession()) }
            // Battery and serial number answer their queries after the connection is ready.
            runUntil { texts().containsAll(listOf("电量", "1.2.3", "SN00000000000001")) }
            click("检查固件更新")
            // The message includes the firmware version the device reported.
            runUntil { hasText("已是最新版本（1.2.3）") }
        }
    }

    @Test
    fun deviceDetailDownloadsAnAvailableFirmware() {
        InkakoStandInServer().start().use { server ->
            connect(StandInBlePeripheral.motee(activity))
            val api = InkakoApi(server.rootUrl, activity.applicationContext)
            activity.setContent { DeviceDetailScreen(controller, state.value, api, AndroidUserSession()) }
            idle()
            click("检查固件更新")
            runUntil { hasText("发现新版本 9.9.0") }
            click("下载并升级")
            // Waits until the downloading text is gone, after which the archive should be in the
            // cache.
            runUntil { !hasText("正在下载固件 9.9.0") }
            // The archive is named after the device and the version.
            assertTrue(File(activity.cacheDir, "ble-firmware/MOTEE01-9.9.0.zip").exists())
        }
    }

    @Test
    fun deviceApplicationsListsTheSlotsAndSyncsThem() {
        connect(StandInBlePeripheral.motee(activity))
        val device = state.value.connectedDevice!!
        controller.applicationSlotStore.assign(device.applicationStorageKey, 0, "应用 1", testImage())
        val openedSlots = mutableListOf<Int>()
        activity.setContent {
            DeviceApplicationsScreen(controller, state.value, CreativeProjectStore(activity)) { openedSlots += it }
            // The sheet is composed beside the screen so the sync's transfer shows on it.
            BluetoothTransferSheet(state.value, controller::cancelTransfer, controller::dismissProjectionTransfer)
        }
        idle()
        assertTrue(hasText("应用 3"))
        // The slot was assigned but not yet sent, so it shows as pending.
        assertTrue(hasText("待同步"))
        click("同步到设备")
        runUntil { state.value.projectionTransfer?.phase == BluetoothProjectionPhase.Succeeded }
        assertTrue(state.value.applicationSlots!!.hasEstablishedHardwareBaseline)
        // The success sheet closes by itself after the sync.
        runUntil { state.value.projectionTransfer == null }
        assertTrue(hasText("应用已同步"))
        click("应用 1")
        // 应用 1 opens slot index 0.
        assertEquals(listOf(0), openedSlots)
    }

    private fun connect(peripheral: StandInBlePeripheral): StandInBlePeripheral {
        peripheral.advertise()
        controller.startScan()
        idle()
        controller.connect(controller.state.devices.first { it.address == peripheral.address })
        runUntil { controller.state.connectionReady }
        return peripheral
    }

    private fun testImage(): Bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Advances the main looper's clock in 100 ms steps, letting other threads run between steps. */
    private fun runUntil(condition: () -> Boolean) {
        // At most 3 000 steps of 100 ms, 300 s of looper time, with a 2 ms real sleep while the
        // condition is unmet.
        repeat(3_000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (!condition()) Thread.sleep(2)
        }
        // The message lists every visible text, the status and the error.
        assertTrue("not reached: ${texts()} ${state.value.statusMessage} ${state.value.errorMessage}", condition())
    }

    private fun nodes(): List<SemanticsNode> = findNodes(activity.window.decorView)

    /**
     * Text holds a list of AnnotatedString per node, flattened to plain strings.
     */
    private fun texts(): List<String> = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() }

    /**
     * Exact match only; a longer text containing this one doesn't count.
     */
    private fun hasText(text: String): Boolean = text in texts()

    private fun click(text: String) {
        // Takes the first clickable node whose text matches exactly and throws if there is none; a
        // null action invokes nothing. The looper is idled afterwards.
        nodes().first { node ->
            node.config.contains(SemanticsActions.OnClick) &&
                node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        }.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    private fun findNodes(view: View): List<SemanticsNode> = when {
        // Checked before ViewGroup because the Compose host view is itself a ViewGroup; reversing
        // the order would never reach the semantics tree.
        view is RootForTest -> flatten(view.semanticsOwner.rootSemanticsNode)
        view is ViewGroup -> (0 until view.childCount).flatMap { findNodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pre-order: each node comes before its descendants.
     */
    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)
}
