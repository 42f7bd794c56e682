/*
 * Pairs a plane index with its bytes and padding byte.
 */
package com.android.inkako.nfc

data class JiaxianImagePlane(
    val index: Int,
    val data: ByteArray,
    val paddingByte: Int
)
