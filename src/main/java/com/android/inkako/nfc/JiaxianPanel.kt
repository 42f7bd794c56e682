/*
 * Holds a fixed list of panel models, each with an id, a display name, a width, a height and its
 * accepted color modes, and looks one up by id.
 */
package com.android.inkako.nfc

data class JiaxianPanel(
    val id: Int,
    val displayName: String,
    val width: Int,
    val height: Int,
    val supportedColorModes: List<JiaxianColorMode>
) {
    companion object {
        /**
         * Every color mode entry in declaration order, shared by the panels that accept all modes.
         */
        private val allModes = JiaxianColorMode.entries.toList()

        /**
         * Ids here are unique, so find matches at most one entry; only the 0x10b, 0x123 and 0x1a4
         * entries accept fewer modes.
         */
        val all = listOf(
            JiaxianPanel(0x61, "0.97 英寸", 88, 184, allModes),
            JiaxianPanel(0x99, "1.53 英寸", 152, 152, allModes),
            JiaxianPanel(0x9a, "1.54 英寸", 200, 200, allModes),
            JiaxianPanel(0xd5, "2.13 英寸", 128, 250, allModes),
            JiaxianPanel(0x10a, "2.66 英寸", 152, 296, allModes),
            JiaxianPanel(
                0x10b,
                "2.66 英寸高分辨率",
                184,
                360,
                listOf(JiaxianColorMode.BLACK_WHITE_RED_YELLOW)
            ),
            JiaxianPanel(0x10e, "2.7 英寸", 176, 264, allModes),
            JiaxianPanel(0x122, "2.9 英寸", 128, 296, allModes),
            JiaxianPanel(
                0x123,
                "2.9 英寸高分辨率",
                168,
                384,
                listOf(JiaxianColorMode.BLACK_WHITE_RED_YELLOW)
            ),
            JiaxianPanel(0x172, "3.7 英寸", 240, 416, allModes),
            JiaxianPanel(
                0x1a4,
                "4.2 英寸",
                400,
                300,
                listOf(JiaxianColorMode.BLACK_WHITE, JiaxianColorMode.BLACK_WHITE_RED)
            )
        )

        /**
         * Returns null for any id not listed; for example, find(0x9a) gives the 200 by 200 entry.
         */
        fun find(id: Int): JiaxianPanel? = all.firstOrNull { it.id == id }
    }
}
