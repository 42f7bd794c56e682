/*
 * Marks font ids starting with "server-" as remote and collects the remote ids that text blocks
 * use.
 */
package com.android.inkako.creation

object CreativeFontNetworkPolicy {
    const val DELIVERY_MODE = "on_demand_v1"
    const val DOWNLOAD_ON_BLANK_EDITOR_OPEN = false

    fun isRemoteFontId(fontId: String): Boolean {
        return fontId.trim().startsWith("server-")
    }

    fun requiredFontIds(blocks: Iterable<CreativeProjectBlock>): Set<String> {
        return blocks.asSequence()
            .filter { it.kind == "text" && isRemoteFontId(it.fontId) }
            .map { it.fontId.trim() }
            .toSet()
    }
}
