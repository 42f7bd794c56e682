/*
 * Bundles transfer commands with the raw byte count, image-command count and refresh wait.
 */
package com.android.inkako.nfc

data class JiaxianTransferPlan(
    val commands: List<JiaxianTransferCommand>,
    val rawByteCount: Int,
    val imageCommandCount: Int,
    val refreshWaitMillis: Long
)
