package com.android.inkako.nfc

/**
 * Equality compares data by reference, because ByteArray has no structural equals.
 */
private data class JiaxianImagePlane(
    val index: Int,
    val data: ByteArray,
    val paddingByte: Int
)
