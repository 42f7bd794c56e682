/*
 * Builds single-byte command frames: a fixed set of info queries, and a lookup from a text mode
 * name to its mode command, which can be followed by those queries.
 */
package com.android.inkako.bluetooth

import java.util.Locale

object MoteeCommandCodec {
    const val COMMAND_INTERVAL_MS = 160L

    const val STATUS = 0xc0
    const val SERIAL = 0xc1
    const val IMAGE_CONFIG = 0xb3
    const val IMAGE_MODE = 0xb4
    const val ANTI_LOST_MODE = 0xb7
    const val TIME_MODE = 0xe3
    const val CALENDAR_MODE = 0xe4
    const val ANTI_LOST_CONTACT = 0xbb

    val deviceInfoQueries: List<ByteArray> = listOf(
        STATUS,
        SERIAL,
        IMAGE_CONFIG,
        ANTI_LOST_CONTACT
    ).map { byteArrayOf(it.toByte()) }

    fun displayMode(command: String): ByteArray? {
        // Input is trimmed and lowercased with Locale.ROOT, so " Clock " selects TIME_MODE;
        // unknown names give null.
        return when (command.trim().lowercase(Locale.ROOT)) {
            "gallery", "image" -> byteArrayOf(IMAGE_MODE.toByte())
            "antilost", "anti-lost" -> byteArrayOf(ANTI_LOST_MODE.toByte())
            "calendar" -> byteArrayOf(CALENDAR_MODE.toByte())
            "time", "clock" -> byteArrayOf(TIME_MODE.toByte())
            else -> null
        }
    }

    fun displayModeWithStatusRefresh(command: String): List<ByteArray>? {
        val modeCommand = displayMode(command) ?: return null
        // Yields five arrays, mode command first, then STATUS, SERIAL, IMAGE_CONFIG and
        // ANTI_LOST_CONTACT queries.
        return listOf(modeCommand) + deviceInfoQueries
    }
}
