/*
 * Drives the whole app through AppDriver against a local InkakoStandInServer and a
 * StandInBlePeripheral advertising as MOTEE01, covering three jobs end to end: sending a shared
 * image, syncing an edited application slot, and a firmware update followed by a reconnect. Every
 * test begins with connected(), which walks the UI from home through the permission grant, the
 * scan and the connection, so each one starts on 我的设备 with the device connected. Writes are
 * checked by comparing the peripheral's write count before and after an action, so only new
 * traffic counts, not exact bytes.
 */
package com.android.inkako

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import com.android.inkako.bluetooth.StandInBlePeripheral
import com.android.inkako.bluetooth.StandInDfuTarget
import com.android.inkako.gallery.StubImageProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Bluetooth jobs from the app: MainActivity started as the host starts it, a stand-in peripheral in range. */
@RunWith(RobolectricTestRunner::class)
class BluetoothAppTest {
    /**
     * Started when the instance is built; JUnit builds a fresh instance per test, so each test
     * gets its own server, which stop() closes.
     */
    private val server = InkakoStandInServer().start()
    private lateinit var peripheral: StandInBlePeripheral

    @Before
    fun setUp() {
        // Points the app at this server's root URL; it has to run before any test calls
        // AppDriver.start().
        AppDriver.prepare(rootUrl = server.rootUrl)
        // Turns on the adapter that BluetoothManager returns, through its Robolectric shadow, so
        // Bluetooth is on when the app starts.
        shadowOf(AppDriver.context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // Registers StubImageProvider under its authority so the content URIs that shared intents
        // carry can be opened.
        Robolectric.setupContentProvider(StubImageProvider::class.java, StubImageProvider.AUTHORITY)
        // Created here but only advertised later in connected(), after the permissions are
        // granted.
        peripheral = StandInBlePeripheral.motee(AppDriver.context)
    }

    @After
    fun stop() = server.close()

    // Home -> 连接设备 -> 添加蓝牙设备, the permissions asked for and granted, a scan, the device tapped and connected;
    // back on 我的设备.
    private fun connected(): AppDriver {
        val app = AppDriver.start()
        app.click("连接设备")
        app.click("添加蓝牙设备")
        app.click("授权蓝牙权限")
        // Robolectric records the app's last runtime permission request; the test answers it by
        // hand instead of through a system dialog.
        val request = shadowOf(app.activity).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in request.requestedPermissions)
        shadowOf(AppDriver.context as Application).grantPermissions(*request.requestedPermissions)
        // An IntArray of zeros reports every permission as granted, because PERMISSION_GRANTED is
        // 0.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        // Lets the app react to the grant before the peripheral starts advertising.
        app.idle()
        peripheral.advertise()
        app.click("开始扫描")
        app.click("MOTEE01")
        // Connecting is asynchronous, so the looper runs until the success text shows.
        app.idleUntil { app.hasText("连接成功") }
        app.click("完成")
        assertTrue(app.hasText("已连接"))
        return app
    }

    // The transfer sheet lies on the window's bottom edge: its button ends at the sheet's 20 dp padding.
    private fun assertSheetAtBottom(app: AppDriver, button: String) {
        // The first node's bounds stand for the whole window; the assertion allows 1 px of slack,
        // and 20f is in pixels, so it equals 20 dp only at density 1.
        val window = app.nodes().first().second.boundsInRoot
        assertEquals(window.bottom - 20f, app.clickableWith(button)!!.boundsInRoot.bottom, 1f)
    }

    @Test
    fun aScannedDeviceIsConnectedAndASharedImageIsSentToIt() {
        val app = connected()
        // Delivers the share intent to the running activity as a new intent rather than starting a
        // fresh one.
        app.controller.newIntent(AppDriver.share("share.png"))
        app.idleUntil { app.hasText("发送到蓝牙") }
        val before = peripheral.writes.size
        // Tapped and run a task at a time, to see the sheet while the send runs.
        app.clickableWith("发送到蓝牙")!!.config[SemanticsActions.OnClick].action!!.invoke()
        // Runs one main-looper task at a time and flushes Compose snapshot changes after each,
        // stopping once 取消 appears (or the looper runs dry), so the sheet is checked mid-send;
        // idleUntil would run the whole transfer first.
        val looper = shadowOf(Looper.getMainLooper())
        while (!app.hasText("取消") && !looper.isIdle) {
            looper.runOneTask()
            Snapshot.sendApplyNotifications()
        }
        assertSheetAtBottom(app, "取消")
        app.idleUntil { app.hasText("发送完成") }
        assertTrue(app.hasText("发送完成"))
        assertSheetAtBottom(app, "完成")
        assertTrue(peripheral.writes.size > before)
    }

    @Test
    fun aSlotEditedInTheCanvasIsSavedAsItsOutputAndSyncedToTheDevice() {
        val app = connected()
        app.click("多应用")
        app.click("应用 1")
        app.idleUntil { app.hasText("保存并完成") }
        val before = peripheral.writes.size
        app.click("保存并完成")
        app.idleUntil { app.hasText("发送完成") }
        // Back on the slots, the slot holds the edited project's output, and the slots went to the device.
        assertTrue(app.hasText("设备多应用"))
        // walk() recurses into subdirectories, and only file names are checked.
        val slotImages = java.io.File(AppDriver.context.filesDir, "ble_application_slots").walk().map { it.name }
        assertTrue(slotImages.any { it.startsWith("slot-1-") && it.endsWith(".png") })
        assertTrue(peripheral.writes.size > before)
    }

    @Test
    fun firmwareIsCheckedDownloadedAndUpdatedAndTheDeviceReconnects() {
        val app = connected()
        app.click("设备详情")
        app.click("检查固件更新")
        app.idleUntil { app.hasText("发现新版本 9.9.0") }
        app.click("下载并升级")
        app.idleUntil { app.hasText("正在准备升级 MOTEE01") }
        // The update the app started has to target the connected peripheral's address.
        assertEquals(peripheral.address, StandInDfuTarget.runStartedUpdate(AppDriver.context))
        app.idleUntil { app.hasText("升级完成，正在重新连接设备") }
        assertTrue(app.hasText("升级完成，正在重新连接设备"))
        // Done only when the peripheral has been connected twice, the server holds a firmware
        // report and the final text shows.
        app.idleUntil { peripheral.connections == 2 && server.firmwareReports.isNotEmpty() && app.hasText("升级完成") }
        assertEquals(2, peripheral.connections)
        assertFalse(app.hasText("升级完成，正在重新连接设备"))
        // single() also requires that exactly one report was sent.
        assertEquals("success", server.firmwareReports.single().optString("status"))
    }
}
