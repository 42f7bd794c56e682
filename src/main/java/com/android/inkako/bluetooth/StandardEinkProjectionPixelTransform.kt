/*
 * Turns a row-major array of pixel codes, one byte per pixel, into the byte order sent to a panel.
 * The steps run in a fixed order: rotate clockwise, optionally mirror each row, then optionally
 * reorder column by column. Each step returns a new array and leaves its input unchanged. Width
 * and height swap after a 90 or 270 degree rotation, so the later steps must use the rotated
 * dimensions.
 */
package com.android.inkako.bluetooth

/**
 * Pixel-space adaptation for sending a projection-oriented image to a concrete panel.
 *
 * The rotation comes from an explicit override or from the panel catalog's default for the
 * screen code; mirroring and column-major reordering follow the refresh direction.
 */
object StandardEinkProjectionPixelTransform {
    /**
     * Rotations are whole quarter turns only; any other override is ignored rather than rejected.
     */
    private val VALID_ROTATIONS = setOf(0, 90, 180, 270)

    /**
     * An override outside the valid set falls back to the catalog default. A null screen code is
     * passed to the catalog as -1.
     */
    fun resolvedRotationDegrees(
        screenCode: Int?,
        sendRotationDegreesOverride: Int?,
    ): Int =
        sendRotationDegreesOverride
            ?.takeIf { it in VALID_ROTATIONS }
            ?: StandardEinkPanelCatalog.defaultSendRotationDegrees(screenCode ?: -1)

    fun transformForProjection(
        pixelCodes: ByteArray,
        width: Int,
        height: Int,
        screenCode: Int?,
        sendRotationDegreesOverride: Int? = null,
        horizontalRefreshOverride: Boolean? = null,
        horizontalMirrorOverride: Boolean? = null,
    ): ByteArray {
        requireDimensions(pixelCodes, width, height)
        val rotation = resolvedRotationDegrees(screenCode, sendRotationDegreesOverride)
        // The refresh default uses the dimensions before rotation, so a portrait input of 400x600
        // defaults to horizontal refresh even if it is rotated to landscape.
        val horizontalRefresh = horizontalRefreshOverride ?: (height > width)
        // Mirroring follows the refresh direction unless it is set explicitly.
        val horizontalMirror = horizontalMirrorOverride ?: horizontalRefresh
        val rotated = rotateClockwise(pixelCodes, width, height, rotation)
        // For example, 600x400 rotated by 90 becomes 400 wide and 600 high. Mirroring and
        // reordering must use these swapped values.
        val rotatedWidth = if (rotation == 90 || rotation == 270) height else width
        val rotatedHeight = if (rotation == 90 || rotation == 270) width else height
        val mirrored =
            if (horizontalMirror) {
                mirrorHorizontally(rotated, rotatedWidth, rotatedHeight)
            } else {
                rotated
            }
        return if (horizontalRefresh) {
            reorderColumnMajor(mirrored, rotatedWidth, rotatedHeight)
        } else {
            mirrored
        }
    }

    internal fun rotateClockwise(
        pixelCodes: ByteArray,
        width: Int,
        height: Int,
        clockwiseDegrees: Int,
    ): ByteArray {
        requireDimensions(pixelCodes, width, height)
        require(clockwiseDegrees in VALID_ROTATIONS) {
            "clockwiseDegrees must be one of 0, 90, 180, or 270"
        }
        // A zero rotation still returns a copy, so callers never share the input array.
        if (clockwiseDegrees == 0) return pixelCodes.copyOf()

        val rotated = ByteArray(pixelCodes.size)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val sourceIndex = y * width + x
                val destinationIndex =
                    when (clockwiseDegrees) {
                        // This formula maps each source pixel to a destination in the rotated
                        // image. With width 3 and height 2, source (x=0,y=0) goes to index
                        // 0*2+1=1, the top-right of the 2-wide result, which is a clockwise turn.
                        90 -> x * height + (height - 1 - y)
                        180 -> (height - 1 - y) * width + (width - 1 - x)
                        270 -> (width - 1 - x) * height + y
                        else -> sourceIndex
                    }
                rotated[destinationIndex] = pixelCodes[sourceIndex]
            }
        }
        return rotated
    }

    internal fun mirrorHorizontally(
        pixelCodes: ByteArray,
        width: Int,
        height: Int,
    ): ByteArray {
        requireDimensions(pixelCodes, width, height)
        val mirrored = pixelCodes.copyOf()
        for (y in 0 until height) {
            val rowStart = y * width
            // Only the left half is iterated, and each pair is swapped. In odd widths the middle
            // pixel stays in place.
            for (x in 0 until width / 2) {
                val left = rowStart + x
                val right = rowStart + width - 1 - x
                val value = mirrored[left]
                mirrored[left] = mirrored[right]
                mirrored[right] = value
            }
        }
        return mirrored
    }

    /**
     * The output lists column 0 from top to bottom, then column 1, and so on. For width 2 and
     * height 3 the source order is (0,0),(0,1),(0,2),(1,0),(1,1),(1,2).
     */
    internal fun reorderColumnMajor(
        pixelCodes: ByteArray,
        width: Int,
        height: Int,
    ): ByteArray {
        requireDimensions(pixelCodes, width, height)
        val reordered = ByteArray(pixelCodes.size)
        var outputIndex = 0
        for (x in 0 until width) {
            for (y in 0 until height) {
                reordered[outputIndex++] =
                    pixelCodes[y * width + x]
            }
        }
        return reordered
    }

    private fun requireDimensions(
        pixelCodes: ByteArray,
        width: Int,
        height: Int,
    ) {
        require(width > 0) { "width must be positive" }
        require(height > 0) { "height must be positive" }
        // The product is computed in Long, so large dimensions cannot overflow and wrongly match
        // the array size.
        require(width.toLong() * height.toLong() == pixelCodes.size.toLong()) {
            "pixelCodes size ${pixelCodes.size} does not match ${width}x$height"
        }
    }
}
