/*
 * Tests BluetoothNdbController on its own, without UI, against the StandInBlePeripheral variants:
 * standard (also with screen code 0x0b), motee, nrfEpd and inkcard. Each test connects through the
 * private connect(), which advertises, scans, idles the main looper and connects, then polls
 * controller.state with runUntil. Transfers span the main looper and a background thread, so
 * runUntil advances looper time in steps and lets real time pass between them. Checks read the
 * phase and counters from state.projectionTransfer and count the peripheral's recorded writes by
 * leading byte or size. Peripheral settings such as busyReplies, failedPacket, grantedMtu and
 * dropConnection() drive the failure paths.
 */
package com.android.inkako

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.android.inkako.bluetooth.BluetoothDeviceFamily
import com.android.inkako.bluetooth.StandInBlePeripheral
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BluetoothNdbControllerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var controller: BluetoothNdbController

    @Before
    fun setUp() {
        // Both permissions are granted up front, so no permission request flow runs.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // The state callback does nothing; tests read controller.state directly.
        controller = BluetoothNdbController(context) {}
    }

    @After
    fun tearDown() = controller.close()

    @Test
    fun scansConnectsAndReadsTelemetryOfAStandardDevice() {
        val peripheral = StandInBlePeripheral.standard(context)
        peripheral.advertise()
        controller.startScan()
        idle()
        // single() also asserts that exactly one device was found.
        val found = controller.state.devices.single()
        assertEquals(BluetoothDeviceFamily.STANDARD_EINK, found.profile.family)
        assertTrue(found.serviceMatched)

        controller.connect(found)
        runUntil { controller.state.connectionReady }
        val state = controller.state
        assertEquals(528 to 768, state.connectedDevice!!.profile.width to state.connectedDevice!!.profile.height)
        assertEquals(BluetoothNdbColorMode.FourColor, state.connectedDevice!!.profile.colorMode)
        assertEquals("1.2.3", state.telemetry.firmwareVersion)
        assertEquals(80, state.telemetry.batteryPercent)
        assertEquals("SN00000000000001", state.telemetry.serialNumber)
        assertEquals("STAND-IN", state.telemetry.modelNumber)
        // The connected device is remembered as the saved device, which a new controller later
        // reconnects to.
        assertEquals(peripheral.address, state.savedDevice?.address)
        assertEquals(false, state.scanning)
    }

    @Test
    fun sendsAnImageToAStandardDeviceUntilItConfirms() {
        val peripheral = connect(StandInBlePeripheral.standard(context))
        assertTrue(controller.sendImage(testImage()))
        runUntil { controller.state.projectionTransfer?.active == false }
        val transfer = controller.state.projectionTransfer!!
        assertEquals(BluetoothProjectionPhase.Succeeded, transfer.phase)
        // Every planned packet went out before the transfer ended.
        assertEquals(transfer.totalPackets, transfer.sentPackets)
        assertEquals(false, controller.state.sending)
        // 528 x 768 at two bits a pixel in 192-byte chunks, then the end marker for image 0.
        assertEquals(528, peripheral.writes.count { it.firstOrNull() == 0xaa.toByte() })
        // Exactly one end marker, so there was no busy retry.
        assertEquals(1, peripheral.writes.count { it.size == 10 && it[0] == 0x6a.toByte() && it[1] == 0x01.toByte() })
    }

    @Test
    fun sendsThePreviewsEncodedDataOnlyForTheProfileItWasRenderedFor() {
        val peripheral = connect(StandInBlePeripheral.standard(context))
        val request = ProjectionPreviewRequest(
            id = 1,
            source = testImage(),
            sourceName = "test",
            target = ProjectionPreviewTarget.Bluetooth(controller.state.connectedDevice!!),
            returnDestination = null,
        )
        // Renders the preview for the connected device's profile, producing the encoded BLE bytes
        // and the profile signature they belong to.
        val rendered = prepareProjectionPreview(request, ProjectionImageAlgorithm.Atkinson)
        // A signature that doesn't match is refused with false and starts no transfer.
        assertEquals(false, controller.sendPreparedImage(rendered.bleEncodedData!!, "ble:other"))
        assertTrue(controller.sendPreparedImage(rendered.bleEncodedData!!, rendered.bluetoothProfileSignature))
        runUntil { controller.state.projectionTransfer?.active == false }
        assertEquals(BluetoothProjectionPhase.Succeeded, controller.state.projectionTransfer!!.phase)
        // The prepared bytes give the same 528 chunks as a direct send.
        assertEquals(528, peripheral.writes.count { it.firstOrNull() == 0xaa.toByte() })
    }

    @Test
    fun sendsAnImageToMoteeNrfAndInkcardDevices() {
        val motee = connect(StandInBlePeripheral.motee(context))
        assertEquals(BluetoothDeviceFamily.MOTEE, controller.state.connectedDevice!!.profile.family)
        sendAndExpect(BluetoothProjectionPhase.Succeeded)
        // 212 x 104 at one bit a pixel in 16-byte chunks, between the lead packet and the refresh commands.
        assertEquals(1 + 173 + 2, motee.writes.size - 4)

        // One controller serves all three devices, so each one is disconnected before the next
        // connects.
        controller.disconnect()
        connect(StandInBlePeripheral.nrfEpd(context))
        assertEquals(800 to 480, controller.state.connectedDevice!!.profile.let { it.width to it.height })
        // This device reports its firmware version as a hex string.
        assertEquals("0x12", controller.state.telemetry.firmwareVersion)
        sendAndExpect(BluetoothProjectionPhase.Succeeded)

        controller.disconnect()
        val inkcard = connect(StandInBlePeripheral.inkcard(context))
        assertEquals(BluetoothNdbColorMode.SixColor, controller.state.connectedDevice!!.profile.colorMode)
        sendAndExpect(BluetoothProjectionPhase.Succeeded)
        // The projection disconnects and reconnects before the 1 452 frames go out.
        assertEquals(2, inkcard.connections)
        assertEquals(1452, inkcard.writes.count { it.size == 148 })
    }

    @Test
    fun sendsOverTheV2WireProtocolToScreen0x0B() {
        // Screen code 0x0b on the standard peripheral is what selects six-colour mode and the V2
        // protocol.
        val peripheral = connect(StandInBlePeripheral.standard(context, screenCode = 0x0b))
        assertEquals(BluetoothNdbColorMode.SixColor, controller.state.connectedDevice!!.profile.colorMode)
        sendAndExpect(BluetoothProjectionPhase.Succeeded)
        // 528 x 792 at four bits a pixel in 198-byte V2 data packets.
        assertEquals(1056, peripheral.writes.count { it.firstOrNull() == 0xfa.toByte() })
    }

    @Test
    fun syncsMoteeApplicationSlotsAndRecordsTheBaseline() {
        val peripheral = connect(StandInBlePeripheral.motee(context))
        val device = controller.state.connectedDevice!!
        // The slot is stored under the device's application storage key, index 0, so the next sync
        // has something to send.
        controller.applicationSlotStore.assign(device.applicationStorageKey, 0, "应用 1", testImage())
        val before = peripheral.writes.size
        assertTrue(controller.syncApplicationSlots())
        runUntil { controller.state.projectionTransfer?.active == false }
        assertEquals(BluetoothProjectionPhase.Succeeded, controller.state.projectionTransfer!!.phase)
        val slots = controller.state.applicationSlots!!
        assertTrue(slots.hasEstablishedHardwareBaseline)
        // All three slots are clean once the baseline is set.
        assertEquals(listOf(false, false, false), slots.slots.map { it.isDirty })
        // First baseline: after the pending status queries, the two empty slots are cleared, slot 0
        // is written and shown.
        val sent = peripheral.writes.drop(before).map { it.firstOrNull()?.toInt()?.and(0xff) }.dropWhile { it != 0xba }
        assertEquals(listOf(0xba, 0xba, 0xb8, 0xb0), sent.take(4))
        assertEquals(listOf(0xb1, 0xb9, 0xb2), sent.takeLast(3))

        // Dismissing clears the finished transfer from state.
        controller.dismissProjectionTransfer()
        assertEquals(null, controller.state.projectionTransfer)
    }

    @Test
    fun cancellingStopsTheWritesAndKeepsTheConnection() {
        val peripheral = connect(StandInBlePeripheral.standard(context))
        assertTrue(controller.sendImage(testImage()))
        // Waits until more than 10 packets are out, so the cancel lands mid-transfer.
        runUntil { (controller.state.projectionTransfer?.sentPackets ?: 0) > 10 }
        controller.cancelTransfer()
        val written = peripheral.writes.size
        // Five seconds of looper time give any further writes a chance to happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(BluetoothProjectionPhase.Cancelled, controller.state.projectionTransfer!!.phase)
        assertEquals(false, controller.state.sending)
        // At most one write may still go out after the cancel.
        assertTrue(peripheral.writes.size <= written + 1)
        assertTrue(controller.state.connectionReady)
    }

    @Test
    fun aDroppedLinkFailsTheTransferAndReconnectsOnce() {
        val peripheral = connect(StandInBlePeripheral.standard(context))
        assertTrue(controller.sendImage(testImage()))
        // Waits for the Sending phase so the drop happens mid-transfer.
        runUntil { controller.state.projectionTransfer?.phase == BluetoothProjectionPhase.Sending }
        peripheral.dropConnection()
        runUntil { controller.state.projectionTransfer?.active == false }
        assertEquals(BluetoothProjectionPhase.Failed, controller.state.projectionTransfer!!.phase)
        assertEquals("蓝牙断开导致本次传输失败", controller.state.errorMessage)
        runUntil { controller.state.connectionReady }
        // One automatic reconnect gives exactly two connections.
        assertEquals(2, peripheral.connections)

        // A manual disconnect is not retried.
        controller.disconnect()
        // Five seconds pass with no reconnect attempt, so the count stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(2, peripheral.connections)
        assertEquals(false, controller.state.connectionReady)
    }

    @Test
    fun reconnectsWhenTheAdapterIsPoweredOnAgain() {
        val peripheral = connect(StandInBlePeripheral.standard(context))
        val adapter = shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter)
        adapter.setEnabled(false)
        // The test broadcasts the state change itself so the controller's receiver sees the
        // adapter go off.
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(false, controller.state.bluetoothEnabled)
        assertEquals(false, controller.state.connectionReady)
        // No reconnect is tried while the adapter is off.
        assertEquals(1, peripheral.connections)

        adapter.setEnabled(true)
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        runUntil { controller.state.connectionReady }
        assertEquals(2, peripheral.connections)
    }

    @Test
    fun aNewControllerReconnectsToTheSavedDevice() {
        val peripheral = connect(StandInBlePeripheral.standard(context))
        // The replacement controller finds the saved device from the same context with no scan.
        controller.close()
        controller = BluetoothNdbController(context) {}
        assertEquals(peripheral.address, controller.state.savedDevice?.address)
        assertTrue(controller.reconnectSavedDevice())
        runUntil { controller.state.connectionReady }
        assertEquals(2, peripheral.connections)
    }

    @Test
    fun anInkcardWithoutRoomForAFrameIsNotSentTo() {
        // An MTU of 23 leaves 23 − 3 = 20 bytes of ATT payload per write, too few for a 148-byte
        // frame.
        val inkcard = StandInBlePeripheral.inkcard(context).apply { grantedMtu = 23 }
        connect(inkcard)
        sendAndExpect(BluetoothProjectionPhase.Failed)
        assertEquals("inkcard 传输通道不可用：FRAME_EXCEEDS_GATT_PAYLOAD", controller.state.errorMessage)
        // The failure is caught before any frame is written.
        assertEquals(0, inkcard.writes.count { it.size == 148 })
    }

    @Test
    fun retriesTheImageWhileTheStandardDeviceIsBusy() {
        val peripheral = connect(StandInBlePeripheral.standard(context))
        // Two busy replies then acceptance: the end marker goes out 2 + 1 = 3 times.
        peripheral.busyReplies = 2
        sendAndExpect(BluetoothProjectionPhase.Succeeded)
        assertEquals(3, peripheral.writes.count { it.size == 10 && it[0] == 0x6a.toByte() && it[1] == 0x01.toByte() })
    }

    @Test
    fun failsAfterTenBusyRetries() {
        val peripheral = connect(StandInBlePeripheral.standard(context))
        // Eleven busy replies outlast the first send plus ten retries, so all 11 end markers are
        // sent and the transfer fails.
        peripheral.busyReplies = 11
        sendAndExpect(BluetoothProjectionPhase.Failed)
        assertEquals(11, peripheral.writes.count { it.size == 10 && it[0] == 0x6a.toByte() && it[1] == 0x01.toByte() })
        assertEquals("设备持续忙碌，发送失败", controller.state.projectionTransfer!!.detail)
    }

    @Test
    fun aFailedPacketReportFailsTheTransferWithThePacket() {
        val peripheral = connect(StandInBlePeripheral.standard(context))
        // The peripheral reports packet 5 as failed, and the error message names image 0, packet
        // 5.
        peripheral.failedPacket = 5
        sendAndExpect(BluetoothProjectionPhase.Failed)
        assertEquals("图片传输失败：图片 0 第 5 包", controller.state.errorMessage)
    }

    private fun connect(peripheral: StandInBlePeripheral): StandInBlePeripheral {
        peripheral.advertise()
        controller.startScan()
        idle()
        // Matches by address because peripherals advertised earlier in the same test may still be
        // listed.
        controller.connect(controller.state.devices.first { it.address == peripheral.address })
        runUntil { controller.state.connectionReady }
        return peripheral
    }

    private fun sendAndExpect(phase: BluetoothProjectionPhase) {
        assertTrue(controller.sendImage(testImage()))
        runUntil { controller.state.projectionTransfer?.active == false }
        // The transfer's toString() is the assertion message, so a wrong phase shows the whole
        // transfer.
        assertEquals(controller.state.projectionTransfer.toString(), phase, controller.state.projectionTransfer!!.phase)
    }

    /**
     * A small solid red bitmap, smaller than any profile's screen.
     */
    private fun testImage(): Bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Advances the main looper's clock in 100 ms steps, letting the encoder thread run between steps. */
    private fun runUntil(condition: () -> Boolean) {
        // At most 6 000 steps of 100 ms, 600 s of looper time; the 1 ms real sleep happens only
        // while the condition is still false.
        repeat(6_000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (!condition()) Thread.sleep(1)
        }
        // Final check, whose message carries the status, the error and the last five diagnostic
        // log entries.
        assertTrue("not reached: ${controller.state.statusMessage} ${controller.state.errorMessage} ${controller.state.diagnosticLogs.takeLast(5)}", condition())
    }
}
