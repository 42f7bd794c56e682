/*
 * Lists three color modes with wire value, name, refresh wait and refresh command.
 */
package com.android.inkako.nfc

enum class JiaxianColorMode(
    val wireValue: Int,
    val displayName: String,
    val refreshWaitMillis: Long,
    val refreshCommandHex: String
) {
    BLACK_WHITE(2, "黑白", 2_000L, "F0D4058000"),
    BLACK_WHITE_RED(3, "黑白红", 16_000L, "F0D4058000"),
    BLACK_WHITE_RED_YELLOW(4, "黑白红黄", 20_000L, "F0D4858000");

    companion object {
        /**
         * Returns null for any unmatched value, including 0, which fromFields passes when
         * color_mode is missing.
         */
        fun fromWireValue(value: Int): JiaxianColorMode? = entries.firstOrNull { it.wireValue == value }
    }
}
