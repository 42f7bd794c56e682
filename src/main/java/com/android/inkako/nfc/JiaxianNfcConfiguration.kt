/*
 * Holds a tag's panel id and color mode and converts them to and from a string map. A missing
 * panel or mode means the user must choose, and selected applies a choice only when the pair is
 * supported.
 */
package com.android.inkako.nfc

data class JiaxianNfcConfiguration(
    val tagIdentifier: String,
    val panelId: Int = 0,
    val colorMode: JiaxianColorMode? = null,
    val recognitionStatus: String = ""
) {
    /**
     * Looked up through JiaxianPanel.find on every access rather than stored, so a copy with
     * another panelId resolves a different panel.
     */
    val panel: JiaxianPanel?
        get() = JiaxianPanel.find(panelId)

    val requiresUserSelection: Boolean
        get() = panel == null || colorMode == null

    /**
     * Written as the mode's wire value or an empty string; fromFields reads it back, but
     * selection_required is not read back because it is derived.
     */
    val fields: Map<String, String>
        get() = mapOf(
            "tag_identifier" to tagIdentifier.uppercase(),
            "panel_id" to panelId.toString(),
            "color_mode" to (colorMode?.wireValue?.toString() ?: ""),
            "recognition_status" to recognitionStatus.uppercase(),
            "selection_required" to if (requiresUserSelection) "1" else "0"
        )

    // Returns null when the panel does not support the mode or no driver exists for it
    fun selected(panel: JiaxianPanel, colorMode: JiaxianColorMode): JiaxianNfcConfiguration? {
        // Returns a copy, leaving the receiver unchanged; tagIdentifier and recognitionStatus
        // carry over as they are.
        if (colorMode !in panel.supportedColorModes || !JiaxianNfcProtocol.hasDriver(panel.id, colorMode)) {
            return null
        }

        return copy(
            panelId = panel.id,
            colorMode = colorMode
        )
    }

    companion object {
        fun fromFields(fields: Map<String, String>): JiaxianNfcConfiguration {
            return JiaxianNfcConfiguration(
                tagIdentifier = fields["tag_identifier"].orEmpty().uppercase(),
                panelId = fields["panel_id"]?.toIntOrNull() ?: 0,
                colorMode = JiaxianColorMode.fromWireValue(fields["color_mode"]?.toIntOrNull() ?: 0),
                recognitionStatus = fields["recognition_status"].orEmpty().uppercase()
            )
        }
    }
}
