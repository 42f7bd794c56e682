/*
 * Chooses a BluetoothGattProfile for a device from its name and its advertised or discovered
 * service UUIDs, and holds the fixed UUIDs that each profile uses. Names first pass through
 * normalizeName, so every prefix test compares upper-case letters and digits only. detect works
 * from advertisement data; profileForDiscoveredServices works after GATT discovery and falls back
 * to detect, passing the discovered services as the advertised set. In both, an Inkcard or Motee
 * name wins over any service match, then the order of profiles decides, and name prefixes come
 * last.
 */
package com.android.inkako.bluetooth

import java.util.Locale
import java.util.UUID

internal object BluetoothProtocolCatalog {
    val STANDARD_SERVICE_UUID: UUID = uuid("79223401-1A11-21E1-8300-0940A1146603")
    val STANDARD_WRITE_UUID: UUID = uuid("79223402-1A11-21E1-8300-0940A1146603")       // client writes
    val STANDARD_NOTIFY_UUID: UUID = uuid("79223403-1A11-21E1-8300-0940A1146603")      // device notifies
    /**
     * bluetooth16BitUuid pads the value to four hex digits inside the base UUID, so 0xFFE0 becomes
     * 0000FFE0-0000-1000-8000-00805F9B34FB.
     */
    val PRINTER_SERVICE_UUID: UUID = bluetooth16BitUuid(0xFFE0)
    val PRINTER_CHARACTERISTIC_UUID: UUID = bluetooth16BitUuid(0xFFE1)
    val NRF_EPD_SERVICE_UUID: UUID = uuid("62750001-D828-918D-FB46-B6C11C675AEC")
    val NRF_EPD_DATA_UUID: UUID = uuid("62750002-D828-918D-FB46-B6C11C675AEC")
    val NRF_EPD_VERSION_UUID: UUID = uuid("62750003-D828-918D-FB46-B6C11C675AEC")
    val INKCARD_SERVICE_UUID: UUID = uuid("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
    val INKCARD_WRITE_UUID: UUID = uuid("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
    val INKCARD_NOTIFY_UUID: UUID = uuid("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
    val MOTEE_SERVICE_UUID: UUID = uuid("13187B10-EBA9-A3BA-044E-83D3217D9A38")
    val MOTEE_CONTROL_UUID: UUID = uuid("4B646063-6264-F3A7-8941-E65356EA82FE")
    /**
     * These two short UUIDs, plus STANDARD_SERVICE_UUID, are what detect looks for in
     * advertisements to pick standardEink.
     */
    val STANDARD_ADVERTISEMENT_UUIDS: Set<UUID> = setOf(bluetooth16BitUuid(0x1802), bluetooth16BitUuid(0x1812))

    val standardEink = BluetoothGattProfile(
        family = BluetoothDeviceFamily.STANDARD_EINK,
        serviceUuid = STANDARD_SERVICE_UUID,
        writeUuid = STANDARD_WRITE_UUID,
        notifyUuid = STANDARD_NOTIFY_UUID,
        advertisedServiceUuids = STANDARD_ADVERTISEMENT_UUIDS + STANDARD_SERVICE_UUID
    )

    val thermalPrinter = BluetoothGattProfile(
        family = BluetoothDeviceFamily.THERMAL_PRINTER,
        serviceUuid = PRINTER_SERVICE_UUID,
        writeUuid = PRINTER_CHARACTERISTIC_UUID,
        notifyUuid = PRINTER_CHARACTERISTIC_UUID
    )

    val nrfEpd = BluetoothGattProfile(
        family = BluetoothDeviceFamily.NRF_EPD,
        serviceUuid = NRF_EPD_SERVICE_UUID,
        writeUuid = NRF_EPD_DATA_UUID,
        notifyUuid = NRF_EPD_DATA_UUID,
        versionUuid = NRF_EPD_VERSION_UUID
    )

    val motee = BluetoothGattProfile(
        family = BluetoothDeviceFamily.MOTEE,
        serviceUuid = MOTEE_SERVICE_UUID,
        writeUuid = MOTEE_CONTROL_UUID,
        notifyUuid = MOTEE_CONTROL_UUID
    )

    /**
     * Same family as motee but carried over the NRF EPD service. Only moteeProfileForServices
     * returns it, since it is left out of profiles, so profileForFamily(MOTEE) never gives it.
     */
    val moteeNrfTransport = BluetoothGattProfile(
        family = BluetoothDeviceFamily.MOTEE,
        serviceUuid = NRF_EPD_SERVICE_UUID,
        writeUuid = NRF_EPD_DATA_UUID,
        notifyUuid = NRF_EPD_DATA_UUID,
        versionUuid = NRF_EPD_VERSION_UUID
    )

    val inkcard = BluetoothGattProfile(
        family = BluetoothDeviceFamily.INKCARD,
        serviceUuid = INKCARD_SERVICE_UUID,
        writeUuid = INKCARD_WRITE_UUID,
        notifyUuid = INKCARD_NOTIFY_UUID
    )

    /**
     * Order is the match priority in detect and profileForDiscoveredServices: firstOrNull takes
     * the earliest profile whose UUIDs match, so inkcard beats motee and standardEink is tried
     * last.
     */
    val profiles = listOf(inkcard, motee, thermalPrinter, nrfEpd, standardEink)

    val CLIENT_CHARACTERISTIC_CONFIG_UUID: UUID = bluetooth16BitUuid(0x2902)
    val GENERIC_ACCESS_SERVICE_UUID: UUID = bluetooth16BitUuid(0x1800)
    val GENERIC_ACCESS_DEVICE_NAME_UUID: UUID = bluetooth16BitUuid(0x2A00)
    val DEVICE_INFORMATION_SERVICE_UUID: UUID = bluetooth16BitUuid(0x180A)
    val SYSTEM_ID_UUID: UUID = bluetooth16BitUuid(0x2A23)
    val MODEL_NUMBER_UUID: UUID = bluetooth16BitUuid(0x2A24)
    val SERIAL_NUMBER_UUID: UUID = bluetooth16BitUuid(0x2A25)
    val FIRMWARE_REVISION_UUID: UUID = bluetooth16BitUuid(0x2A26)
    val HARDWARE_REVISION_UUID: UUID = bluetooth16BitUuid(0x2A27)
    val SOFTWARE_REVISION_UUID: UUID = bluetooth16BitUuid(0x2A28)
    val MANUFACTURER_NAME_UUID: UUID = bluetooth16BitUuid(0x2A29)

    /** 精确名称识别优先于广播服务；广播未列出已知服务但名称兼容时仍按名称选择默认协议。 */
    fun detect(name: String?, advertisedServices: Collection<UUID>): BluetoothGattProfile? {
        val normalized = normalizeName(name)
        val advertised = advertisedServices.toSet()
        // Any normalized name starting with AI returns inkcard whatever services are present.
        if (isInkcardName(normalized)) return inkcard
        if (isMoteeName(normalized)) return moteeProfileForServices(advertised)
        // A service match here comes before every prefix rule below, so a name such as COMICAM1
        // still takes the profile of any matching advertised service.
        profiles.firstOrNull { profile ->
            profile.advertisedServiceUuids.any { it in advertised }
        }?.let { return it }
        return when {
            isNdbCompatibleName(normalized) -> standardEink
            normalized.startsWith("COMICAM") -> thermalPrinter
            normalized.startsWith("NRFEPD") -> nrfEpd
            // The bare S prefix is the widest rule and sits last so the narrower prefixes above
            // are tried first; "s-12" normalizes to "S12" and ends here as standardEink when
            // nothing earlier matched.
            normalized.startsWith("S") -> standardEink
            else -> null
        }
    }

    /** 连接后按已发现的GATT服务选择协议；Inkcard/Motee名称优先，未匹配服务时回退到detect。 */
    fun profileForDiscoveredServices(serviceUuids: Collection<UUID>, name: String? = null): BluetoothGattProfile? {
        val discovered = serviceUuids.toSet()
        val normalized = normalizeName(name)
        if (isInkcardName(normalized)) return inkcard
        if (isMoteeName(normalized)) return moteeProfileForServices(discovered)
        // Only primary serviceUuid values are compared here, so an NRF EPD service without a Motee
        // name yields nrfEpd, not moteeNrfTransport.
        profiles.firstOrNull { discovered.contains(it.serviceUuid) }?.let { return it }
        // Reusing the discovered services as the advertised set lets advertisedServiceUuids and
        // the name prefixes decide when no primary service matched.
        return detect(name, discovered)
    }

    /**
     * MOTEE always maps to the native motee profile, and UNKNOWN has no profile.
     */
    fun profileForFamily(family: BluetoothDeviceFamily): BluetoothGattProfile? = when (family) {
        BluetoothDeviceFamily.STANDARD_EINK -> standardEink
        BluetoothDeviceFamily.THERMAL_PRINTER -> thermalPrinter
        BluetoothDeviceFamily.NRF_EPD -> nrfEpd
        BluetoothDeviceFamily.MOTEE -> motee
        BluetoothDeviceFamily.INKCARD -> inkcard
        BluetoothDeviceFamily.UNKNOWN -> null
    }

    /**
     * Upper-cases with Locale.ROOT and drops every character that is not a letter or digit, so
     * "ndb-01 x" becomes "NDB01X"; null becomes the empty string.
     */
    fun normalizeName(value: String?): String = value.orEmpty()
        .uppercase(Locale.ROOT)
        .filter { it.isLetterOrDigit() }

    /**
     * The test runs on the normalized name, so "neb_7" and "NEB7" both qualify.
     */
    fun requiresNameBasedSavedReconnect(name: String?): Boolean =
        normalizeName(name).startsWith("NEB")

    private fun isNdbCompatibleName(normalized: String): Boolean =
        normalized.startsWith("E54") ||
            normalized.startsWith("E64") ||
            normalized.startsWith("NDB") ||
            normalized.startsWith("NEB")

    private fun isMoteeName(normalized: String): Boolean =
        MoteeDeviceCatalog.profileFor(normalized) != null ||
            normalized.startsWith("MOTEE") ||
            normalized.startsWith("MOTAG")

    /**
     * When both services are present, the native Motee service wins.
     */
    private fun moteeProfileForServices(services: Set<UUID>): BluetoothGattProfile = when {
        services.contains(MOTEE_SERVICE_UUID) -> motee
        services.contains(NRF_EPD_SERVICE_UUID) -> moteeNrfTransport
        // 名称已确认为Motee但未发现已知服务时默认使用原生协议。
        else -> motee
    }

    private fun isInkcardName(normalized: String): Boolean = normalized.startsWith("AI")

    private fun uuid(value: String): UUID = UUID.fromString(value)

    /** 将16位UUID展开为蓝牙基础UUID。 */
    fun bluetooth16BitUuid(value: Int): UUID = UUID.fromString(
        "0000%04X-0000-1000-8000-00805F9B34FB".format(value and 0xFFFF)
    )
}
