package com.android.inkako

import com.android.inkako.nfc.JiaxianNfcConfiguration
import com.android.inkako.nfc.MeikaiMifareConfiguration

/**
 * The discovery time is a constructor property, so two scans of the same device are never equal
 * even when all other fields match.
 */
data class AndroidNfcDevice(
    val id: String,
    val serialNumber: String?,
    val name: String,
    val model: String,
    val screenWidth: Int,
    val screenHeight: Int,
    val manufacturerCode: String,
    val manufacturerName: String,
    val colorSupportCode: String,
    val scanMode: Int,
    val imageCount: Int?,
    val versionCode: Int?,
    val checkPin: Boolean?,
    val pin: String?,
    val hasPower: Boolean?,
    val supportCompress: Boolean?,
    val compressAlgo: Int?,
    val transMode: Int?,
    val writeImageCount: Int?,
    val nfcCombineType: String?,
    val imageAlgo: Int?,
    val isZhiHuiXin: Boolean?,
    val rawDeviceConfigData: String,
    val styleBlockData: String?,
    val preflightCheckResponse: String?,
    val preflightCheckStatus: String?,
    val styleBlockStatus: String?,
    val styleBlockError: String?,
    val tlvFields: Map<String, String>,
    val extendedNfc: Map<String, String>,
    val firmwareVersion: String? = null,
    val panelStyle: RemoteDeviceStyle? = null,
    val discoveredAtMillis: Long = System.currentTimeMillis(),
) {
    val displayName: String
        get() = name.ifBlank { model.ifBlank { "Inkako NFC 设备" } }

    /**
     * Includes the discovery time, so the same device found twice gets two different keys.
     */
    val scanKey: String
        get() = "$id:$discoveredAtMillis"

    val styleImageUrl: String
        get() = panelStyle?.src.orEmpty().ifBlank { panelStyle?.thumb.orEmpty() }

    /**
     * Both protocol flags read the same key, so at most one of them is true.
     */
    val usesMeikaiMifare: Boolean
        get() = extendedNfc["protocol_family"] == "inkscreen.mifare.v1"

    val usesJiaxian: Boolean
        get() = extendedNfc["protocol_family"] == "jiaxian.iso7816.diy.v1"

    val meikaiMifareConfiguration: MeikaiMifareConfiguration?
        get() {
            if (!usesMeikaiMifare) return null
            // Vendor fields are stored with a prefix; strip it before parsing.
            val configurationFields = extendedNfc
                .filterKeys { it.startsWith("inkscreen_vendor.") }
                .mapKeys { it.key.removePrefix("inkscreen_vendor.") }
            if (configurationFields.isEmpty()) return null
            val configuration = MeikaiMifareConfiguration.fromFields(configurationFields)
            // Only usable with a UUID and a positive screen size.
            return configuration.takeIf {
                it.uuid.isNotBlank() && it.screenWidth > 0 && it.screenHeight > 0
            }
        }

    val jiaxianConfiguration: JiaxianNfcConfiguration?
        get() {
            if (!usesJiaxian) return null
            val configurationFields = extendedNfc
                .filterKeys { it.startsWith("jiaxian_vendor.") }
                .mapKeys { it.key.removePrefix("jiaxian_vendor.") }
            if (configurationFields.isEmpty()) return null
            // Unlike the Meikai configuration, this one is returned without checking its fields.
            return JiaxianNfcConfiguration.fromFields(configurationFields)
        }

    val requiresJiaxianSelection: Boolean
        get() = usesJiaxian && jiaxianConfiguration?.requiresUserSelection != false

    val description: String
        get() {
            // Only 0 means vertical, and every other value is shown as horizontal.
            val scan = if (scanMode == 0) "垂直扫描" else "水平扫描"
            val power = when (hasPower) {
                true -> "有源"
                false -> "无源"
                null -> "供电未知"
            }
            return "$screenWidth×$screenHeight · ${nfcColorCount(colorSupportCode)} 色 · $scan · $power"
        }
}
