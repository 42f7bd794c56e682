/*
 * Describes one scanned Bluetooth device and derives values from its family, name, model name and
 * stable identity. These values are whether it supports several applications, its slot count,
 * whether it reconnects by name, its application storage keys and its subtitle. Each value is
 * recomputed on every read, and device catalogs and the routing policy decide the model matches.
 */
package com.android.inkako

import com.android.inkako.bluetooth.BluetoothDeviceFamily
import com.android.inkako.bluetooth.MoteeDeviceCatalog
import com.android.inkako.bluetooth.StandardEinkPanelCatalog
import com.android.inkako.bluetooth.StandardEinkRoutingPolicy
import java.util.Locale

internal data class BluetoothNdbDevice(
    val address: String,
    val name: String,
    val rssi: Int,
    val profile: BluetoothNdbProfile,
    val serviceMatched: Boolean,
    val recognized: Boolean = true,
    val source: String = "BLE",
    val legacyApplicationAddress: String? = null,
    val stableApplicationIdentity: String? = null,
    val panelStyle: RemoteDeviceStyle? = null,
    val advertisedStableIdentity: String? = null
) {
    // 按设备目录或型号前缀判断设备是否支持多个应用
    val supportsMultipleApplications: Boolean
        get() = when {
            profile.family == BluetoothDeviceFamily.MOTEE -> {
                MoteeDeviceCatalog.profileFor(
                    listOf(name, profile.modelName, stableApplicationIdentity)
                ) != null
            }
            profile.family == BluetoothDeviceFamily.STANDARD_EINK -> {
                // A null identity becomes an empty string, which matches no prefix, while trimming
                // and Locale.ROOT upper-casing let " ndb-2" count as NDB.
                val modelIds = listOf(name, profile.modelName, stableApplicationIdentity)
                    .map { it.orEmpty().trim().uppercase(Locale.ROOT) }
                modelIds.any { modelId ->
                    listOf("E54", "E64", "NDB", "NEB").any { modelId.startsWith(it) }
                }
            }
            else -> false
        }

    /**
     * Every family except MOTEE takes the panel catalog's count for its screen code, and a MOTEE
     * device missing from its catalog gets 0.
     */
    val applicationSlotCount: Int
        get() = if (profile.family == BluetoothDeviceFamily.MOTEE) {
            MoteeDeviceCatalog.profileFor(
                listOf(name, profile.modelName, stableApplicationIdentity)
            )?.applicationSlotCount ?: 0
        } else {
            StandardEinkPanelCatalog.maximumImageSlotCount(profile.screenCode)
        }

    /**
     * This holds only for standard e-ink devices whose normalized name, model name or identity
     * starts with NEB.
     */
    val requiresNameBasedReconnect: Boolean
        get() = profile.family == BluetoothDeviceFamily.STANDARD_EINK &&
            listOf(name, profile.modelName, stableApplicationIdentity.orEmpty()).any { raw ->
                StandardEinkRoutingPolicy.normalizeModelIdentifier(raw).startsWith("NEB")
            }

    val applicationStorageKey: String
        get() {
            // Other devices key their applications by address, and a NEB device falls back to the
            // address when no concrete identity is found.
            if (!requiresNameBasedReconnect) return address
            return StandardEinkRoutingPolicy.concreteNebIdentity(
                stableApplicationIdentity,
                listOf(name, profile.modelName)
            ) ?: address
        }

    /**
     * Unlike the key above, this skips the reconnect check and is null whenever no concrete
     * identity is found.
     */
    val legacyDuplicatedNebApplicationStorageKey: String?
        get() {
            val identity = StandardEinkRoutingPolicy.concreteNebIdentity(
                stableApplicationIdentity,
                listOf(name, profile.modelName)
            ) ?: return null
            // The identity already starts with NEB, so "NEB123" gives the legacy key "NEBNEB123".
            return "NEB$identity"
        }

    /**
     * An unrecognized device shows only its source, such as the default BLE.
     */
    val subtitle: String
        get() = if (recognized) {
            buildString {
                append(profile.family.displayName)
                append(" · ")
                append(profile.modelName)
                // With a 0 width or height, the colour title and the size are both left out,
                // leaving only the family and the model.
                if (profile.width > 0 && profile.height > 0) {
                    append(" ${profile.colorMode.title} · ${profile.width} x ${profile.height}")
                }
            }
        } else {
            "附近 $source 设备"
        }
}
