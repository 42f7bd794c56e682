// Stand-in for a BLE e-ink peripheral (Standard, Motee, NRF EPD, Inkcard) on Robolectric's Bluetooth shadows.
package com.android.inkako.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * One device in range: it advertises [name] and [advertisedServices], accepts every GATT
 * connection (each new BluetoothGatt gets the services of [family], notifications allowed), keeps
 * every written packet in [writes] and answers a write with the notifications [reply] returns,
 * the way the device's firmware answers the app. Robolectric keeps only the last write and calls
 * the app's callback synchronously, so the stand-in wraps the app's callback to see each write.
 */
class StandInBlePeripheral(
    context: Context,
    val address: String,
    private val name: String?,
    private val family: BluetoothDeviceFamily,
    private val advertisedServices: List<UUID>,
    private val pushAfterSubscribe: List<ByteArray> = emptyList(),
    private val reply: StandInBlePeripheral.(ByteArray) -> List<ByteArray>,
) {
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    val writes = mutableListOf<ByteArray>()
    var connections = 0
        private set

    /** How many more end markers the Standard stand-in answers with "busy" (6B 01 01 02). */
    var busyReplies = 0

    /** When set, the MTU the device grants instead of the one requested. */
    var grantedMtu: Int? = null

    /** When set, the Standard stand-in reports this packet of the image as failed (AB … 01 00). */
    var failedPacket: Int? = null

    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { newGatt -> accept(newGatt) }
    }

    /** Makes the device visible to a scan that starts now or is running. */
    fun advertise(rssi: Int = -50) {
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, 0L)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(1, result) }
    }

    /** The link drops (out of range, powered off). */
    fun dropConnection() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    /** Sends a notification on the notify characteristic of the current connection. */
    fun notifyApp(bytes: ByteArray) {
        val g = gatt ?: return
        val characteristic = notifyCharacteristic ?: return
        appCallback?.onCharacteristicChanged(g, characteristic, bytes)
    }

    private fun accept(newGatt: BluetoothGatt) {
        connections += 1
        val shadow = shadowOf(newGatt)
        val services = services()
        services.forEach(shadow::addDiscoverableService)
        val profile = BluetoothProtocolCatalog.profileForFamily(family)!!
        notifyCharacteristic = services.firstNotNullOfOrNull { it.getCharacteristic(profile.notifyUuid) }
        notifyCharacteristic?.let(shadow::allowCharacteristicNotification)
        appCallback = shadow.gattCallback
        shadow.setGattCallback(Relay(shadow.gattCallback))
        gatt = newGatt
        shadow.notifyConnection(address)
    }

    private fun services(): List<BluetoothGattService> {
        val profile = BluetoothProtocolCatalog.profileForFamily(family)!!
        val service = BluetoothGattService(profile.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val writeProperties = BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        val notifyUuid = profile.notifyUuid!!
        if (notifyUuid == profile.writeUuid) {
            service.addCharacteristic(notifying(notifyUuid, writeProperties))
        } else {
            service.addCharacteristic(BluetoothGattCharacteristic(profile.writeUuid, writeProperties, PERMISSIONS))
            service.addCharacteristic(notifying(notifyUuid, 0))
        }
        profile.versionUuid?.let { uuid ->
            service.addCharacteristic(readable(uuid, byteArrayOf(0x12)))
        }
        val information = BluetoothGattService(
            BluetoothProtocolCatalog.DEVICE_INFORMATION_SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY,
        )
        information.addCharacteristic(readable(BluetoothProtocolCatalog.MODEL_NUMBER_UUID, "STAND-IN".toByteArray()))
        information.addCharacteristic(readable(BluetoothProtocolCatalog.MANUFACTURER_NAME_UUID, "Inkako test".toByteArray()))
        return listOf(service, information)
    }

    private fun notifying(uuid: UUID, extraProperties: Int) =
        BluetoothGattCharacteristic(uuid, extraProperties or BluetoothGattCharacteristic.PROPERTY_NOTIFY, PERMISSIONS).apply {
            addDescriptor(
                BluetoothGattDescriptor(
                    BluetoothProtocolCatalog.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE,
                ),
            )
        }

    @Suppress("DEPRECATION")
    private fun readable(uuid: UUID, value: ByteArray) =
        BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
            .apply { setValue(value) }

    private fun advertisement(): ByteArray {
        val bytes = mutableListOf<Byte>(2, 0x01, 0x06)
        name?.let {
            val encoded = it.toByteArray()
            bytes += (encoded.size + 1).toByte()
            bytes += 0x09
            bytes += encoded.toList()
        }
        advertisedServices.forEach { uuid ->
            val little = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.leastSignificantBits)
                .putLong(uuid.mostSignificantBits)
                .array()
            bytes += 17
            bytes += 0x07
            bytes += little.toList()
        }
        return bytes.toByteArray()
    }

    /** Passes every callback to the app and answers each write after the app saw it complete. */
    private inner class Relay(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(g, status, newState)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, grantedMtu ?: mtu, status)

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            app.onDescriptorWrite(g, descriptor, status)
            pushAfterSubscribe.forEach(::notifyApp)
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) = app.onCharacteristicRead(g, characteristic, value, status)

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
            app.onCharacteristicChanged(g, characteristic, value)

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val written = characteristic.value?.copyOf() ?: byteArrayOf()
            writes += written
            app.onCharacteristicWrite(g, characteristic, status)
            reply.invoke(this@StandInBlePeripheral, written).forEach(::notifyApp)
        }
    }

    companion object {
        private const val PERMISSIONS = BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ

        /**
         * Unnamed (a name would be taken for Motee while the Motee model codes are blank) and
         * found by its service. Screen 0x05: 528 x 768, four colours, V1 wire protocol (the image is
         * confirmed with AB); screen 0x0B: 528 x 792, six colours, V2 (the end marker is echoed).
         */
        fun standard(
            context: Context,
            address: String = "00:11:22:33:44:01",
            screenCode: Int = 0x05,
        ) = StandInBlePeripheral(
            context,
            address,
            name = null,
            family = BluetoothDeviceFamily.STANDARD_EINK,
            advertisedServices = listOf(BluetoothProtocolCatalog.STANDARD_SERVICE_UUID),
        ) { bytes ->
            val command = if (bytes.size >= 2 && bytes[0] == 0x6a.toByte()) bytes[1].toInt() and 0xff else -1
            when {
                command == 0x15 -> listOf(frame(0x6b, 0x15, 0x02, if (screenCode == 0x0b) 6 else 4, screenCode))
                command == 0x11 -> listOf(frame(0x6b, 0x11, 0x03, 1, 2, 3))
                command == 0x18 -> listOf(frame(0x6b, 0x18, 0x04, 0x01, 80, 0x0f, 0xa0))
                command == 0x1a -> listOf(frame(0x6b, 0x1a, 0x10) + "SN00000000000001".toByteArray())
                // The end marker 6A 01 06 00 <colours> <image index> …
                command == 0x01 && bytes.size >= 6 && bytes[2] == 0x06.toByte() ->
                    if (busyReplies > 0) {
                        busyReplies -= 1
                        listOf(frame(0x6b, 0x01, 0x01, 0x02))
                    } else if (screenCode == 0x0b) {
                        listOf(frame(0x6b, 0x01, 0x06, 0x00, bytes[4].toInt(), bytes[5].toInt(), bytes[6].toInt(), 0, 0))
                    } else if (failedPacket != null) {
                        listOf(frame(0xab, bytes[5].toInt() and 0xff, 0, failedPacket!!, 0x01, 0x00))
                    } else {
                        listOf(frame(0xab, bytes[5].toInt() and 0xff, 0xff, 0xff, 0x01, 0x01))
                    }
                else -> emptyList()
            }
        }

        /** Named MOTEE…, 212 x 104 black and white; answers the status queries and the refresh lock. */
        fun motee(context: Context, address: String = "00:11:22:33:44:02") = StandInBlePeripheral(
            context,
            address,
            name = "MOTEE01",
            family = BluetoothDeviceFamily.MOTEE,
            advertisedServices = listOf(BluetoothProtocolCatalog.MOTEE_SERVICE_UUID),
        ) { bytes ->
            when {
                bytes.contentEquals(frame(0xc0)) -> listOf(
                    frame(0xc0, 80, 0xa0, 0x0f, 0, 0, 2, 0, 0x07, 1, 0, 0x90, 0x4d, 0x4f, 0x45, 0x0a, 0x01, 0x02),
                )
                bytes.contentEquals(frame(0xc1)) -> listOf(frame(0xc1) + "MT0001".toByteArray())
                bytes.contentEquals(frame(0xe5, 0x01)) -> listOf(frame(0xe5, 0x01), frame(0xff, 0xff))
                else -> emptyList()
            }
        }

        /** Unnamed NRF EPD; pushes its config (driver 0x06: 800 x 480, three colours) once subscribed. */
        fun nrfEpd(context: Context, address: String = "00:11:22:33:44:03") = StandInBlePeripheral(
            context,
            address,
            name = null,
            family = BluetoothDeviceFamily.NRF_EPD,
            advertisedServices = listOf(BluetoothProtocolCatalog.NRF_EPD_SERVICE_UUID),
            pushAfterSubscribe = listOf(frame(0, 0, 0, 0, 0, 0, 0, 0x06)),
        ) { emptyList() }

        /** Named AI…, 528 x 792 six colours; acknowledges the final image frame. */
        fun inkcard(context: Context, address: String = "00:11:22:33:44:04") = StandInBlePeripheral(
            context,
            address,
            name = "AI-CARD",
            family = BluetoothDeviceFamily.INKCARD,
            advertisedServices = listOf(BluetoothProtocolCatalog.INKCARD_SERVICE_UUID),
        ) { bytes ->
            when {
                bytes.contentEquals(InkcardPacketCodec.DEVICE_INFO_QUERY) ->
                    listOf(frame(0x90, 0x00, 0x01, 0x04, 0x02, 0x10, 0x03, 0x18, 0x00, 0x90, 85, 0x19))
                InkcardPacketCodec.finalImagePacket(bytes) -> listOf(frame(0x90, 0x02, 0x00, 0x19))
                else -> emptyList()
            }
        }

        fun frame(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
    }
}
