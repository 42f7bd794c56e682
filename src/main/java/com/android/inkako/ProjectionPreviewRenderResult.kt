/*
 * Holds a rendered preview and the algorithm used, plus optional BLE bytes, their profile
 * signature, or an NFC payload.
 */
package com.android.inkako

import android.graphics.Bitmap

internal data class ProjectionPreviewRenderResult(
    val previewBitmap: Bitmap,
    val bleEncodedData: ByteArray? = null,
    val bluetoothProfileSignature: String? = null,
    val nfcPayload: ProjectionPayload? = null,
    val algorithm: ProjectionImageAlgorithm
)
