package com.android.inkako.bluetooth

object StandardApplicationImageEncoding {
    fun expectedSize(width: Int, height: Int, colorCount: Int): Long {
        require(width > 0 && height > 0) { "Screen size must be positive" }
        // Long math avoids Int overflow, e.g. 10x10 at 8 colors: (300 + 7) / 8 = 38 bytes.
        val pixels = width.toLong() * height.toLong()
        // Bytes needed when each pixel is packed into 1, 2, 4 or 3 bits, rounded up.
        return when (colorCount) {
            2 -> (pixels + 7L) / 8L
            4 -> (pixels + 3L) / 4L
            6 -> (pixels + 1L) / 2L
            8 -> (pixels * 3L + 7L) / 8L
            else -> error("Standard application output does not support $colorCount colors")
        }
    }
}
