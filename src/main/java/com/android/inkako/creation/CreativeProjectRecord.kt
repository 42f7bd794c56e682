/*
 * Holds one saved creative project, with its print settings, page size and blocks, and derives the
 * pixel canvas size from the print width and the canvas direction.
 */
package com.android.inkako.creation

import kotlin.math.max

data class CreativeProjectRecord(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val printDeviceType: String,
    val printProtocol: String,
    val printImageWidth: Int,
    val printBlockSize: Int,
    val canvasDirection: String,
    val canvasPageWidth: Double,
    val canvasPageHeight: Double,
    val selectedBlockId: String,
    val nextBlockIndex: Int,
    val blocks: List<CreativeProjectBlock>,
    val contentRevision: Long = 0L,
    val canvasWorkMode: String = "projection",
    val processingOutput: CreativeProcessingOutput? = null,
) {
    /**
     * The horizontal direction lets the width grow with the page while the height stays at the
     * print width, and other directions do the reverse. For example, a print width of 384 with a
     * 600x200 page gives 600x384 when horizontal and 384x384 when not, because 200 < 384. Page
     * sizes are truncated by toInt, and each side is at least 1.
     */
    val canvasWidth: Int
        get() = if (canvasDirection == "horizontal") {
            max(printImageWidth, canvasPageWidth.toInt())
        } else {
            printImageWidth
        }.coerceAtLeast(1)

    val canvasHeight: Int
        get() = if (canvasDirection == "horizontal") {
            printImageWidth
        } else {
            max(printImageWidth, canvasPageHeight.toInt())
        }.coerceAtLeast(1)
}
