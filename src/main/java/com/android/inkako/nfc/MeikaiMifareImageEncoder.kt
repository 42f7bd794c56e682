/*
 * Converts a row-major buffer with one byte per pixel into a packed display layout chosen by
 * combineType and scanType. encode returns null unless the buffer holds exactly width times height
 * bytes and both selectors are in range; otherwise it dispatches to a packer. Every packer walks
 * lanes, which are columns when scanType is 1 and rows otherwise. Each packer reads pixels through
 * pixelValue, which applies the flip flags, and pads each lane to whole bytes. combineType 0 gives
 * one bit per pixel, 1 gives two separate bit planes, and 2, 3 and 4 give 2, 4 and 3 bits per
 * pixel.
 */
package com.android.inkako.nfc

object MeikaiMifareImageEncoder {
    fun encode(pixelData: ByteArray, configuration: MeikaiMifareConfiguration): ByteArray? {
        val width = configuration.screenWidth
        val height = configuration.screenHeight
        // The product is taken as a Long so a large width times height cannot overflow Int; for
        // example, a 200 by 100 screen needs exactly 20000 bytes.
        if (width <= 0 || height <= 0 || width.toLong() * height != pixelData.size.toLong()) {
            return null
        }
        if (configuration.combineType !in 0..4 || configuration.scanType !in 0..1) {
            return null
        }
        return when (configuration.combineType) {
            0 -> packSinglePlane(pixelData, configuration)
            1 -> packTwoPlanes(pixelData, configuration)
            2 -> packBitsPerPixel(pixelData, configuration, 2)
            3 -> packBitsPerPixel(pixelData, configuration, 4)
            4 -> packBitsPerPixel(pixelData, configuration, 3)
            else -> null
        }
    }

    private fun packSinglePlane(pixelData: ByteArray, configuration: MeikaiMifareConfiguration): ByteArray {
        return packLanes(pixelData, configuration, pixelsPerByte = 8) { pixel, index ->
            val bit = if (pixel == 0) 0 else 1
            // Any nonzero pixel becomes a set bit, placed most significant first: position 0 lands
            // in bit 7, and position 9 lands in bit 6 of the lane's second byte.
            bit shl (7 - (index % 8))
        }
    }

    private fun packTwoPlanes(pixelData: ByteArray, configuration: MeikaiMifareConfiguration): ByteArray {
        val laneLength = if (configuration.scanType == 1) configuration.screenHeight else configuration.screenWidth
        val laneCount = if (configuration.scanType == 1) configuration.screenWidth else configuration.screenHeight
        // Lanes round up to whole bytes, so a 250-pixel lane takes 32 bytes and the last byte
        // holds 2 pixels in its top bits.
        val bytesPerLane = (laneLength + 7) / 8
        val first = ByteArray(laneCount * bytesPerLane)
        val second = ByteArray(laneCount * bytesPerLane)
        var firstIndex = 0
        var secondIndex = 0
        for (lane in 0 until laneCount) {
            var firstPlane = 0
            var secondPlane = 0
            for (position in 0 until laneLength) {
                val pixel = pixelValue(pixelData, lane, position, configuration)
                val bitIndex = 7 - (position % 8)
                // Bit 1 of the pixel goes to the first plane and bit 0 goes to the second; any
                // higher bits are dropped.
                firstPlane = firstPlane or ((pixel ushr 1 and 0x01) shl bitIndex)
                secondPlane = secondPlane or ((pixel and 0x01) shl bitIndex)
                if (position % 8 == 7) {
                    first[firstIndex++] = firstPlane.toByte()
                    second[secondIndex++] = secondPlane.toByte()
                    firstPlane = 0
                    secondPlane = 0
                }
            }
            // Writes out a partial byte at the end of a lane so the next lane starts on a byte
            // boundary.
            if (laneLength % 8 != 0) {
                first[firstIndex++] = firstPlane.toByte()
                second[secondIndex++] = secondPlane.toByte()
            }
        }
        // The whole first plane comes before the whole second plane, each laneCount times
        // bytesPerLane long.
        return first + second
    }

    private fun packBitsPerPixel(
        pixelData: ByteArray,
        configuration: MeikaiMifareConfiguration,
        bitsPerPixel: Int
    ): ByteArray {
        require(bitsPerPixel in 1..4)
        val laneLength = if (configuration.scanType == 1) configuration.screenHeight else configuration.screenWidth
        val laneCount = if (configuration.scanType == 1) configuration.screenWidth else configuration.screenHeight
        // With 3 bits per pixel and 250-pixel lanes, 750 bits round up to 94 bytes per lane.
        val bytesPerLane = (laneLength * bitsPerPixel + 7) / 8
        val output = ByteArray(laneCount * bytesPerLane)
        var wrote = 0
        val pixelMask = (1 shl bitsPerPixel) - 1

        for (lane in 0 until laneCount) {
            var bits = 0
            var bitCount = 0
            for (position in 0 until laneLength) {
                val pixel = pixelValue(pixelData, lane, position, configuration) and pixelMask
                // Bits build up most significant first. After three 3-bit pixels bitCount is 9, so
                // the loop below writes the top 8 bits as one byte and keeps the 1 leftover low
                // bit.
                bits = (bits shl bitsPerPixel) or pixel
                bitCount += bitsPerPixel
                while (bitCount >= 8) {
                    bitCount -= 8
                    output[wrote++] = ((bits ushr bitCount) and 0xFF).toByte()
                    bits = if (bitCount == 0) 0 else bits and ((1 shl bitCount) - 1)
                }
            }
            if (bitCount > 0) {
                // Leftover bits are shifted to the top of a final byte, with zeros below them.
                output[wrote++] = ((bits shl (8 - bitCount)) and 0xFF).toByte()
            }
        }
        return output
    }

    private fun packLanes(
        pixelData: ByteArray,
        configuration: MeikaiMifareConfiguration,
        pixelsPerByte: Int,
        packedBits: (pixel: Int, index: Int) -> Int
    ): ByteArray {
        val laneLength = if (configuration.scanType == 1) configuration.screenHeight else configuration.screenWidth
        val laneCount = if (configuration.scanType == 1) configuration.screenWidth else configuration.screenHeight
        val bytesPerLane = (laneLength + pixelsPerByte - 1) / pixelsPerByte
        val output = ByteArray(laneCount * bytesPerLane)
        var wrote = 0

        for (lane in 0 until laneCount) {
            var current = 0
            for (position in 0 until laneLength) {
                current = current or packedBits(pixelValue(pixelData, lane, position, configuration), position)
                // A byte is written after every pixelsPerByte pixels within the lane.
                if (position % pixelsPerByte == pixelsPerByte - 1) {
                    output[wrote++] = current.toByte()
                    current = 0
                }
            }
            if (laneLength % pixelsPerByte != 0) {
                output[wrote++] = current.toByte()
            }
        }
        return output
    }

    private fun pixelValue(
        pixelData: ByteArray,
        lane: Int,
        position: Int,
        configuration: MeikaiMifareConfiguration
    ): Int {
        val width = configuration.screenWidth
        val height = configuration.screenHeight
        val x: Int
        val y: Int
        if (configuration.scanType == 1) {
            // For scanType 1 the lane selects x and the position selects y, so each lane reads one
            // column, from top to bottom unless flipVertical is set.
            x = if (configuration.flipHorizontal) width - 1 - lane else lane
            y = if (configuration.flipVertical) height - 1 - position else position
        } else {
            // Other scan direction: lane and position swap roles after flipping.
            x = if (configuration.flipHorizontal) width - 1 - position else position
            y = if (configuration.flipVertical) height - 1 - lane else lane
        }
        // The index is row-major over screenWidth, and masking keeps the value in 0..255.
        return pixelData[y * width + x].toInt() and 0xFF
    }
}
