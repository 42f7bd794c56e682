/*
 * Reorders a row-major, one-byte-per-pixel image for sending: it rotates by the chosen right angle
 * through StandardEinkProjectionPixelTransform, then writes the result column by column.
 */
package com.android.inkako.bluetooth

object MoteeProjectionPixelTransform {
    fun transformForProjection(
        pixelCodes: ByteArray,
        width: Int,
        height: Int,
        sendRotationDegreesOverride: Int? = null
    ): ByteArray {
        require(width > 0 && height > 0)
        require(pixelCodes.size == width * height)
        // Null or any angle other than 0, 90, 180 or 270 means no rotation.
        val send = sendRotationDegreesOverride
            ?.takeIf { it in setOf(0, 90, 180, 270) }
            ?: 0
        val oriented = StandardEinkProjectionPixelTransform.rotateClockwise(pixelCodes, width, height, send)
        // Quarter turns swap the dimensions used to index the rotated buffer.
        val orientedWidth = if (send == 90 || send == 270) height else width
        val orientedHeight = if (send == 90 || send == 270) width else height

        // Emit the rotated image column by column.
        val transposed = ByteArray(pixelCodes.size)
        var out = 0
        for (x in 0 until orientedWidth) {
            for (y in 0 until orientedHeight) {
                // For a 3x2 oriented image the output takes indices 0, 3, 1, 4, 2, 5.
                transposed[out++] = oriented[y * orientedWidth + x]
            }
        }
        return transposed
    }
}
