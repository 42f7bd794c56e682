/*
 * Card data with two derived keys that each prefer localKey, then a positive id, then trimmed
 * content.
 */
package com.android.inkako

data class RemoteCard(
    val id: Int,
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val width: Int,
    val height: Int,
    val localKey: String = ""
) {
    val recommendIdentity: String
        get() {
            if (localKey.isNotBlank()) return "local:$localKey"
            if (id > 0) return "id:$id"
            // The fallback puts image before title, e.g. "image:a.png|Cat".
            return "image:${imageUrl.trim()}|${title.trim()}"
        }

    val favoriteKey: String
        get() {
            if (localKey.isNotBlank()) return "local:$localKey"
            if (id > 0) return "id:$id"
            // Unlike recommendIdentity, this fallback puts title first, e.g. "content:Cat|a.png".
            return "content:${title.trim()}|${imageUrl.trim()}"
        }
}
