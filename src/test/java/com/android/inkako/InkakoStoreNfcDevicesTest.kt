/*
 * Checks how InkakoStore keeps its list of NFC devices and which of them is current. Each device
 * comes from a Jiaxian configuration, with its id and discovery time set by the test. The list is
 * read back through the store after every save or delete.
 */
package com.android.inkako

import org.robolectric.RuntimeEnvironment
import com.android.inkako.nfc.JiaxianNfcConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InkakoStoreNfcDevicesTest {
    private val store = InkakoStore(RuntimeEnvironment.getApplication())

    /**
     * The id is also the configuration's tag identifier, which is read back after the JSON round
     * trip.
     */
    private fun device(id: String, at: Long): AndroidNfcDevice =
        JiaxianNfcConfiguration(id).toAndroidNfcDevice().copy(id = id, discoveredAtMillis = at)

    @Test
    fun boundDevicesListNewestFirstWithTheCurrentOne() {
        store.saveNfcDevice(device("A1", 1_000), selectAsCurrent = true)
        store.saveNfcDevice(device("B2", 2_000), selectAsCurrent = true)
        assertEquals(listOf("B2", "A1"), store.readNfcDevices().map { it.id })
        assertEquals("B2", store.readCurrentNfcDevice()?.id)
        // The Jiaxian fields survive the JSON round trip.
        assertEquals("A1", store.readNfcDevices()[1].jiaxianConfiguration?.tagIdentifier)
    }

    @Test
    fun listKeepsTwelveAndAScanOfAKnownIdReplacesIt() {
        (1..13).forEach { store.saveNfcDevice(device("D$it", it * 10L)) }
        store.saveNfcDevice(device("D5", 500))
        val ids = store.readNfcDevices().map { it.id }
        assertEquals(12, ids.size)
        assertEquals("D5", ids.first())
        assertEquals(1, ids.count { it == "D5" })
        assertEquals(listOf("D3", "D2"), ids.takeLast(2))
    }

    @Test
    fun currentDeviceIsPickedOnceAndNotAfterRemoval() {
        store.saveNfcDevice(device("A1", 1_000))
        store.saveNfcDevice(device("B2", 2_000))
        // No current id yet: the newest is picked and kept.
        assertEquals("B2", store.readCurrentNfcDevice()?.id)
        store.saveNfcDevice(device("C3", 3_000))
        assertEquals("B2", store.readCurrentNfcDevice()?.id)
        store.deleteNfcDevice("B2")
        // The pick happens once: once the chosen device is deleted, reading gives null instead of
        // choosing C3.
        assertNull(store.readCurrentNfcDevice())
        assertEquals(listOf("C3", "A1"), store.readNfcDevices().map { it.id })
        // Selecting a device and then clearing it also leaves no current device.
        store.saveNfcDevice(device("A1", 1_000), selectAsCurrent = true)
        store.clearCurrentNfcDevice()
        assertNull(store.readCurrentNfcDevice())
    }
}
