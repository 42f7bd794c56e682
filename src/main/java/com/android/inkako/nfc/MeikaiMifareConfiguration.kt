/*
 * Holds one set of screen settings as a data class and converts it to and from a flat map of
 * string keys and string values. fromFields reads the map and fills in a default for any key that
 * is missing or cannot be parsed, and the fields property writes every value back as text.
 * colorCount and packetLength are worked out from the other values each time they are read. A
 * round trip keeps every value except uuid, which fromFields turns to upper case.
 */
package com.android.inkako.nfc

data class MeikaiMifareConfiguration(
    val algorithmsType: Int = 2,
    val screenType: Int,
    val combineType: Int,
    val scanType: Int,
    val colorDictionaryJson: String,
    val flipHorizontal: Boolean,
    val flipVertical: Boolean,
    val screenWidth: Int,
    val screenHeight: Int,
    val supportCompress: Boolean,
    val batchNumber: Int,
    val manufacturerNumber: Int,
    val uuid: String,
    val firmwareVersion: String,
    val ratio: Int,
    val comboType: Int,
    val packetPerType: Int,
    val protocolVersion: Int
) {
    // Number of colors the panel can show, by screen type.
    val colorCount: Int
        get() = when (screenType) {
            // Any screen type outside 1 to 4, including 0 and negative values, falls through to
            // two colors.
            1 -> 3
            2 -> 4
            3 -> 6
            4 -> 7
            else -> 2
        }

    /**
     * Branches are checked in order, so a width of 200 gives 200 whatever the other values are;
     * for width 240, no compression gives 180, compression with scanType 1 gives 240, and
     * compression with scanType 0 gives 200.
     */
    val packetLength: Int
        get() = when {
            screenWidth == 200 -> 200
            !supportCompress -> 180
            scanType == 1 -> 240
            else -> 200
        }

    /**
     * linkedMapOf keeps the keys in the order they are added, and a new map is built on every
     * read.
     */
    val fields: Map<String, String>
        get() = linkedMapOf(
            "algorithms_type" to algorithmsType.toString(),
            "screen_type" to screenType.toString(),
            "combine_type" to combineType.toString(),
            "scan_type" to scanType.toString(),
            "color_dictionary" to colorDictionaryJson,
            "flip_horizontal" to flipHorizontal.asStoredBoolean(),
            "flip_vertical" to flipVertical.asStoredBoolean(),
            "screen_width" to screenWidth.toString(),
            "screen_height" to screenHeight.toString(),
            "support_compress" to supportCompress.asStoredBoolean(),
            "batch_number" to batchNumber.toString(),
            "manufacturer_number" to manufacturerNumber.toString(),
            "uuid" to uuid,
            "firmware_version" to firmwareVersion,
            "ratio" to ratio.toString(),
            "combo_type" to comboType.toString(),
            "packet_per_type" to packetPerType.toString(),
            "protocol_version" to protocolVersion.toString()
        )

    companion object {
        const val PROTOCOL_FAMILY = "inkscreen.mifare.v1"
        const val EXTENDED_FIELDS_KEY = "inkscreen_vendor"

        // A map with screen_width set to "abc" and no screen_type gives width 240 and screen type
        // 2, so colorCount is 4.
        fun fromFields(fields: Map<String, String>): MeikaiMifareConfiguration =
            MeikaiMifareConfiguration(
                algorithmsType = fields.intValue("algorithms_type", 2),
                screenType = fields.intValue("screen_type", 2),
                combineType = fields.intValue("combine_type", 2),
                scanType = fields.intValue("scan_type", 0),
                colorDictionaryJson = fields["color_dictionary"] ?: "{}",
                flipHorizontal = fields.booleanValue("flip_horizontal"),
                flipVertical = fields.booleanValue("flip_vertical"),
                screenWidth = fields.intValue("screen_width", 240),
                screenHeight = fields.intValue("screen_height", 416),
                supportCompress = fields.booleanValue("support_compress"),
                batchNumber = fields.intValue("batch_number", 0),
                manufacturerNumber = fields.intValue("manufacturer_number", 0),
                uuid = fields["uuid"].orEmpty().uppercase(),
                firmwareVersion = fields["firmware_version"].orEmpty(),
                ratio = fields.intValue("ratio", 0),
                comboType = fields.intValue("combo_type", 0),
                packetPerType = fields.intValue("packet_per_type", 0),
                protocolVersion = fields.intValue("protocol_version", 0)
            )
    }
}

/**
 * toIntOrNull returns null for text such as "3.5" or a number too large for Int, so those cases
 * also get the default.
 */
private fun Map<String, String>.intValue(key: String, defaultValue: Int): Int =
    get(key)?.toIntOrNull() ?: defaultValue

/**
 * The value is lowercased first, so "TRUE" counts as true, while a missing key or text such as
 * "on" is false.
 */
private fun Map<String, String>.booleanValue(key: String): Boolean =
    when (get(key)?.lowercase()) {
        "1", "true", "yes" -> true
        else -> false
    }

/**
 * booleanValue reads these "1" and "0" strings back as the same Boolean.
 */
private fun Boolean.asStoredBoolean(): String = if (this) "1" else "0"
