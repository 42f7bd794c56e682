/*
 * Bundles a device family's GATT service UUID, its write UUID and optional notify and version
 * UUIDs; the advertised set defaults to the service UUID alone.
 */
package com.android.inkako.bluetooth

import java.util.UUID

internal data class BluetoothGattProfile(
    val family: BluetoothDeviceFamily,
    val serviceUuid: UUID,
    val writeUuid: UUID,
    val notifyUuid: UUID? = null,
    val versionUuid: UUID? = null,
    val advertisedServiceUuids: Set<UUID> = setOf(serviceUuid)
)
