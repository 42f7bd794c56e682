/*
 * Holds a sticker category's identifier, display title and cover image URL.
 */
package com.android.inkako.creation

data class StickerCategory(val id: String, val title: String, val coverUrl: String)
