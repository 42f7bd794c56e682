package com.android.inkako.bluetooth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class BluetoothRulesTest {
    // A slot holding an image at [revision], last synced at [synced] (with content when [syncedContent]).
    private fun slot(index: Int, revision: Long, synced: Long, content: Boolean = true, syncedContent: Boolean = synced > 0) =
        StandardApplicationSlotRecord(
            slotIndex = index, imageFileName = if (content) "slot-$index.png" else null,
            contentRevision = revision, lastSyncedRevision = synced, lastSyncedHadContent = syncedContent,
        )

    private fun plan(baseline: Boolean, vararg slots: StandardApplicationSlotRecord) =
        StandardApplicationSyncPlanner.selection(StandardApplicationSlotConfiguration("k", slots.toList(), baseline))

    @Test
    fun syncPlannerSendsWhatTheDeviceLacks() {
        // No baseline on the device yet: every slot with content, and the whole device state.
        val first = plan(false, slot(0, 2, 1), slot(1, 0, 0, content = false), slot(2, 1, 1))
        assertEquals(StandardApplicationSyncMode.FIRST_BASELINE, first.mode)
        assertEquals(listOf(0, 2), first.slotIndexes)
        assertEquals(setOf(0, 1, 2), first.slotSnapshots.keys)
        // A slot emptied since the last sync outranks plain changes: rebuild from the rest.
        val removed = plan(true, slot(0, 2, 1), slot(1, 3, 2, content = false), slot(2, 1, 1))
        assertEquals(StandardApplicationSyncMode.REBUILD_AFTER_DELETION, removed.mode)
        assertEquals(listOf(0, 2), removed.slotIndexes)
        assertTrue(removed.rebuildsCompleteDeviceState)
        // Only changed slots that hold content, and only they are snapshotted.
        val changed = plan(true, slot(0, 2, 1), slot(1, 1, 0, content = false, syncedContent = false), slot(2, 1, 1))
        assertEquals(StandardApplicationSyncMode.INCREMENTAL, changed.mode)
        assertEquals(listOf(0), changed.slotIndexes)
        assertEquals(setOf(0), changed.slotSnapshots.keys)
        // Nothing changed: everything again; nothing at all: clear.
        assertEquals(StandardApplicationSyncMode.RESEND_ALL, plan(true, slot(0, 1, 1), slot(1, 2, 2)).mode)
        assertEquals(StandardApplicationSyncMode.CLEAR_ALL, plan(true, slot(0, 0, 0, content = false)).mode)
        assertEquals(StandardApplicationSyncMode.CLEAR_ALL, plan(true, slot(0, 2, 1, content = false)).mode)
    }

    @Test
    fun firmwarePackagesAreNordicZipOrUarp() {
        assertEquals("fw.zip", DfuPackageCompatibility.normalizedPackageName(" fw.UARP "))
        for (name in listOf("fw.bin", "", "zip")) {
            try {
                DfuPackageCompatibility.normalizedPackageName(name)
                fail("accepted $name")
            } catch (expected: IllegalArgumentException) {
            }
        }
        assertTrue(BluetoothFirmwareOtaPolicy.isDfuInstallablePackage("https://h/a/fw.ZIP?v=1.2#x"))
        assertFalse(BluetoothFirmwareOtaPolicy.isDfuInstallablePackage("https://h/a/fw.bin?f=x.zip"))
        assertEquals("fw.zip", BluetoothFirmwareOtaPolicy.cacheFileName("https://h/a/fw.zip?v=1", 7))
        assertEquals("firmware-7.zip", BluetoothFirmwareOtaPolicy.cacheFileName("https://h/a/..", 7))
    }
}
