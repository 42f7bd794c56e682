/*
 * Maps a one-byte screen code to a fixed panel spec and answers size, slot-count, rotation and
 * chunk-size queries from it. The list is turned into a map once with associateBy, so a repeated
 * code would keep only its last entry. Lookups return null for unknown codes, while slot count and
 * rotation fall back to 9 and 0. packetDataSize does not consult the table; it works from the
 * dimensions the caller passes.
 */
package com.android.inkako.bluetooth

/** Known e-ink panel specifications keyed by screen code. */
object StandardEinkPanelCatalog {
    /**
     * Only the 0x0B entry sets a slot limit and a send rotation; the other entries take whatever
     * StandardEinkPanelSpec gives by default.
     */
    private val specs = listOf(
        StandardEinkPanelSpec(
            screenCode = 0x01,
            width = 200,
            height = 200,
            supportedColorCounts = setOf(2, 4),
            packetDataSize = 50,
        ),
        StandardEinkPanelSpec(
            screenCode = 0x02,
            width = 200,
            height = 200,
            supportedColorCounts = setOf(2, 4),
            packetDataSize = 50,
        ),
        StandardEinkPanelSpec(
            screenCode = 0x03,
            width = 168,
            height = 384,
            supportedColorCounts = setOf(4),
            packetDataSize = 96,
        ),
        StandardEinkPanelSpec(
            screenCode = 0x04,
            width = 200,
            height = 300,
            supportedColorCounts = setOf(4),
            packetDataSize = 75,
        ),
        StandardEinkPanelSpec(
            screenCode = 0x05,
            width = 528,
            height = 768,
            supportedColorCounts = setOf(4),
            packetDataSize = 192,
        ),
        StandardEinkPanelSpec(
            screenCode = 0x06,
            width = 192,
            height = 176,
            supportedColorCounts = setOf(2),
            packetDataSize = 48,
        ),
        StandardEinkPanelSpec(
            screenCode = 0x07,
            width = 124,
            height = 250,
            supportedColorCounts = setOf(4),
            packetDataSize = 62,
        ),
        StandardEinkPanelSpec(
            screenCode = 0x08,
            width = 428,
            height = 428,
            supportedColorCounts = setOf(4, 6, 8),
            packetDataSize = 107,
        ),
        StandardEinkPanelSpec(
            screenCode = 0x09,
            width = 428,
            height = 428,
            supportedColorCounts = setOf(4, 6, 8),
            packetDataSize = 214,
        ),
        StandardEinkPanelSpec(
            screenCode = 0x0A,
            width = 552,
            height = 768,
            supportedColorCounts = setOf(6),
            packetDataSize = 192,
        ),
        StandardEinkPanelSpec(
            screenCode = 0x0B,
            width = 528,
            height = 792,
            supportedColorCounts = setOf(6),
            packetDataSize = 198,
            maximumImageSlotCount = 8,
            defaultSendRotationDegrees = 180,
        ),
    ).associateBy { it.screenCode }

    fun specFor(screenCode: Int): StandardEinkPanelSpec? = specs[screenCode]

    fun screenSize(screenCode: Int): Pair<Int, Int>? = specFor(screenCode)?.let { it.width to it.height }

    /** Screen 0x09 uses a fixed size; otherwise a quarter of the longer side, else the format's default chunk size. */
    fun packetDataSize(screenCode: Int, width: Int, height: Int, usesV2: Boolean): Int =
        when {
            // Example: 528 x 792 gives 792 / 4 = 198, matching the 0x0B entry, while 428 x 428
            // would give 107 but code 0x09 is forced to 214. A non-positive dimension skips to 230
            // or 107 by format. A 3 x 2 panel gives 0, which coerceAtLeast lifts to 1.
            screenCode == 0x09 -> 214
            width > 0 && height > 0 -> maxOf(width, height) / 4
            usesV2 -> StandardEinkPacketCodec.V2_DEFAULT_CHUNK_SIZE
            else -> StandardEinkPacketCodec.DEFAULT_CHUNK_SIZE
        }.coerceAtLeast(1)

    /**
     * Any null from the lookup, such as for the unknown code 0x0C, yields 9.
     */
    fun maximumImageSlotCount(screenCode: Int): Int = specFor(screenCode)?.maximumImageSlotCount ?: 9

    fun defaultSendRotationDegrees(screenCode: Int): Int =
        specFor(screenCode)?.defaultSendRotationDegrees ?: 0
}
