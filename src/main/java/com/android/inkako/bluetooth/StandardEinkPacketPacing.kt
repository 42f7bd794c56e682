/*
 * Picks the wait after each write by looking at a packet's first bytes. Packets starting 0x6a get
 * a fixed longer wait chosen by the second byte. Every other packet gets the caller's default,
 * clamped to zero or above.
 */
package com.android.inkako.bluetooth

object StandardEinkPacketPacing {
    const val DEFAULT_DELAY_MS = 30L
    const val EXTREME_DATA_DELAY_MS = 0L
    const val IMAGE_START_DELAY_MS = 300L
    const val CAROUSEL_SETTING_DELAY_MS = 250L
    const val FLASH_CLEAR_DELAY_MS = 500L

    fun postSendDelayMs(
        packet: ByteArray,
        defaultDelayMs: Long = DEFAULT_DELAY_MS,
    ): Long {
        val baseDelay = defaultDelayMs.coerceAtLeast(0L)
        if (packet.size < 3 || (packet[0].toInt() and 0xff) != 0x6a) return baseDelay
        return when (packet[1].toInt() and 0xff) {
            // Here only a third byte of 0x08 earns 300 ms; 6a 01 06 falls back to the default.
            0x01, 0x02 -> if ((packet[2].toInt() and 0xff) == 0x08) IMAGE_START_DELAY_MS else baseDelay
            0x17 -> CAROUSEL_SETTING_DELAY_MS
            0x16 -> FLASH_CLEAR_DELAY_MS
            else -> baseDelay
        }
    }
}
