/*
 * Immutable description of an image: its id, file name, MIME type and size in bytes.
 */
package com.android.inkako.creation

data class CreativeImageAsset(
    val id: String,
    val fileName: String,
    val mimeType: String,
    val byteLength: Int,
)
