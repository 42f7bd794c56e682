/*
 * Turns an optional bitmap into one device byte per panel pixel. The public quantize cover-scales
 * the source onto a white bitmap the size of the panel. It then flattens that bitmap into a
 * row-major RGB double buffer, blending alpha onto white and raising contrast, picks the palette
 * for the color mode, and dithers. The private quantize and diffuse change that buffer in place,
 * and error only reaches pixels not yet visited in raster order.
 */
package com.android.inkako.nfc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.max

internal object JiaxianBitmapEncoder {
    fun quantize(source: Bitmap?, configuration: JiaxianNfcConfiguration): ByteArray {
        // Both values must be present, which is the case exactly when requiresUserSelection is
        // false; otherwise requireNotNull throws IllegalArgumentException with the given message.
        val panel = requireNotNull(configuration.panel) { "佳显NFC设备缺少屏幕型号" }
        val colorMode = requireNotNull(configuration.colorMode) { "佳显NFC设备缺少颜色配置" }
        val prepared = normalizeBitmap(source, panel.width, panel.height)
        // Three channel values per pixel start at offset (y * width + x) * 3, so on a 250-wide
        // panel pixel (2, 1) starts at 756.
        val pixels = DoubleArray(panel.width * panel.height * 3)

        // Blend each pixel onto white by its alpha, then boost contrast
        for (y in 0 until panel.height) {
            for (x in 0 until panel.width) {
                val pixel = prepared.getPixel(x, y)
                val alpha = Color.alpha(pixel) / 255.0
                val offset = (y * panel.width + x) * 3
                // A half-transparent black pixel (alpha 128) blends to about 127, and contrast
                // turns that into 126.8; a fully transparent pixel becomes 255.
                pixels[offset] = contrast(Color.red(pixel) * alpha + 255 * (1 - alpha))
                pixels[offset + 1] = contrast(Color.green(pixel) * alpha + 255 * (1 - alpha))
                pixels[offset + 2] = contrast(Color.blue(pixel) * alpha + 255 * (1 - alpha))
            }
        }

        // Device values are palette indices for each mode: red is 2 in the three-color palette but
        // 3 in the four-color one. The when is exhaustive, so a new mode needs its own branch.
        val palette = when (colorMode) {
            JiaxianColorMode.BLACK_WHITE -> listOf(
                PaletteColor(0.0, 0.0, 0.0, 0),
                PaletteColor(255.0, 255.0, 255.0, 1)
            )
            JiaxianColorMode.BLACK_WHITE_RED -> listOf(
                PaletteColor(0.0, 0.0, 0.0, 0),
                PaletteColor(255.0, 255.0, 255.0, 1),
                PaletteColor(220.0, 30.0, 20.0, 2)
            )
            JiaxianColorMode.BLACK_WHITE_RED_YELLOW -> listOf(
                PaletteColor(0.0, 0.0, 0.0, 0),
                PaletteColor(255.0, 255.0, 255.0, 1),
                PaletteColor(220.0, 190.0, 0.0, 2),
                PaletteColor(220.0, 30.0, 20.0, 3)
            )
        }

        return quantize(pixels, panel.width, panel.height, palette)
    }

    // Scales the source to cover the whole panel, centered on a white background
    private fun normalizeBitmap(source: Bitmap?, width: Int, height: Int): Bitmap {
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.WHITE)
        if (source == null) {
            return output
        }

        // The larger ratio makes the image cover the panel, and the overflow is cropped evenly: a
        // 500x500 source on a 250x122 panel gives scale 0.5, a 250x250 image and top -64, so 64
        // rows are cut from top and bottom.
        val scale = max(width.toFloat() / source.width, height.toFloat() / source.height)
        val scaledWidth = source.width * scale
        val scaledHeight = source.height * scale
        val left = (width - scaledWidth) / 2f
        val top = (height - scaledHeight) / 2f
        canvas.drawBitmap(
            source,
            null,
            RectF(left, top, left + scaledWidth, top + scaledHeight),
            Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        )
        return output
    }

    /**
     * Dithers the buffer in raster order and returns one palette deviceValue per pixel in
     * row-major order.
     */
    private fun quantize(
        pixels: DoubleArray,
        width: Int,
        height: Int,
        palette: List<PaletteColor>
    ): ByteArray {
        val output = ByteArray(width * height)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val offset = (y * width + x) * 3
                // Nearest palette color by luminance-weighted squared distance
                val nearest = palette.minBy { color ->
                    val dr = pixels[offset] - color.red
                    val dg = pixels[offset + 1] - color.green
                    val db = pixels[offset + 2] - color.blue
                    // Example: (200, 100, 100) scores 19000 against black, 17725 against white and
                    // 3715 against the red entry, so red is chosen; on a tie, minBy keeps the
                    // earlier palette entry.
                    dr * dr * 0.30 + dg * dg * 0.59 + db * db * 0.11
                }

                output[y * width + x] = nearest.deviceValue.toByte()
                // The error is the value before snapping minus the chosen color and may be
                // negative; it is then spread to the right and lower neighbors.
                val errorRed = pixels[offset] - nearest.red
                val errorGreen = pixels[offset + 1] - nearest.green
                val errorBlue = pixels[offset + 2] - nearest.blue

                pixels[offset] = nearest.red
                pixels[offset + 1] = nearest.green
                pixels[offset + 2] = nearest.blue

                // Floyd-Steinberg error diffusion
                diffuse(pixels, width, height, x + 1, y, errorRed, errorGreen, errorBlue, 7.0 / 16.0)
                // At the left, right or bottom edge some targets fall outside the panel and
                // diffuse drops their share, so that part of the error is lost.
                diffuse(pixels, width, height, x - 1, y + 1, errorRed, errorGreen, errorBlue, 3.0 / 16.0)
                diffuse(pixels, width, height, x, y + 1, errorRed, errorGreen, errorBlue, 5.0 / 16.0)
                diffuse(pixels, width, height, x + 1, y + 1, errorRed, errorGreen, errorBlue, 1.0 / 16.0)
            }
        }

        return output
    }

    private fun diffuse(
        pixels: DoubleArray,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        errorRed: Double,
        errorGreen: Double,
        errorBlue: Double,
        weight: Double
    ) {
        if (x !in 0 until width || y !in 0 until height) {
            return
        }

        val offset = (y * width + x) * 3
        // Clamping keeps accumulated error within 0..255: 250 plus 7/16 of an error of 40 is
        // 267.5, which is stored as 255.
        pixels[offset] = (pixels[offset] + errorRed * weight).coerceIn(0.0, 255.0)
        pixels[offset + 1] = (pixels[offset + 1] + errorGreen * weight).coerceIn(0.0, 255.0)
        pixels[offset + 2] = (pixels[offset + 2] + errorBlue * weight).coerceIn(0.0, 255.0)
    }

    /**
     * Stretches values away from mid-grey, so 200 becomes 214.4 and 20 becomes 0 (clamped from -1.6).
     */
    private fun contrast(value: Double): Double = (((value - 128.0) * 1.2) + 128.0)
        .coerceIn(0.0, 255.0)

    /**
     * The RGB values drive the distance and the error, and deviceValue is the byte written to the
     * output.
     */
    private data class PaletteColor(
        val red: Double,
        val green: Double,
        val blue: Double,
        val deviceValue: Int
    )
}
