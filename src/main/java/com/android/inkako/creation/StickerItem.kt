/*
 * Describes one sticker by its identifier, image URL, width and height.
 */
package com.android.inkako.creation

data class StickerItem(
    val id: String,
    val imageUrl: String,
    val width: Double,
    val height: Double
)
