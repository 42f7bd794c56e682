/*
 * Turns an optional bitmap into device image bytes for a screen of the configured size. encode
 * draws the source onto a white canvas of that size and flattens alpha against white. It then
 * boosts contrast, and quantize maps each pixel to a palette built from the configuration, pushing
 * the rounding error onto neighbours not yet visited. The resulting index array goes to
 * MeikaiMifareImageEncoder. The pixels buffer is shared by quantize and diffuse and rewritten in
 * place, so pixels must be visited in row-major order.
 */
package com.android.inkako.nfc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.max

object MeikaiMifareBitmapEncoder {
    fun encode(source: Bitmap?, configuration: MeikaiMifareConfiguration): ByteArray {
        // Zero or negative sizes are rejected before any bitmap or buffer is allocated.
        require(configuration.screenWidth > 0 && configuration.screenHeight > 0) { "NFC设备屏幕尺寸无效" }
        val bitmap = normalizeBitmap(
            source = source,
            width = configuration.screenWidth,
            height = configuration.screenHeight
        )
        val palette = palette(configuration)
        // Holds three doubles per pixel in row-major RGB order; doubles keep the fractional error
        // that diffusion adds.
        val pixels = DoubleArray(configuration.screenWidth * configuration.screenHeight * 3)
        repeat(configuration.screenHeight) { y ->
            repeat(configuration.screenWidth) { x ->
                val pixel = bitmap.getPixel(x, y)
                // Blends each channel over white: alpha 0 gives 255, and red 0 at alpha 0.5 gives
                // 127.5 before contrast.
                val alpha = Color.alpha(pixel) / 255.0
                val offset = (y * configuration.screenWidth + x) * 3
                pixels[offset] = contrast(Color.red(pixel) * alpha + 255.0 * (1.0 - alpha))
                pixels[offset + 1] = contrast(Color.green(pixel) * alpha + 255.0 * (1.0 - alpha))
                pixels[offset + 2] = contrast(Color.blue(pixel) * alpha + 255.0 * (1.0 - alpha))
            }
        }
        val indexed = quantize(
            pixels = pixels,
            width = configuration.screenWidth,
            height = configuration.screenHeight,
            palette = palette
        )
        // A null result from the image encoder is turned into an exception, so callers always get
        // bytes or a throw.
        return MeikaiMifareImageEncoder.encode(indexed, configuration)
            ?: throw IllegalArgumentException("NFC图像编码失败")
    }

    private fun normalizeBitmap(source: Bitmap?, width: Int, height: Int): Bitmap {
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(Color.WHITE)
        if (source == null) return result
        // Scale to cover the whole screen, centered, cropping any overflow.
        val scale = max(width.toFloat() / source.width, height.toFloat() / source.height)
        val scaledWidth = source.width * scale
        val scaledHeight = source.height * scale
        val left = (width - scaledWidth) / 2f
        val top = (height - scaledHeight) / 2f
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        canvas.drawBitmap(source, null, RectF(left, top, left + scaledWidth, top + scaledHeight), paint)
        return result
    }

    // Maps each pixel to the closest palette entry using Floyd-Steinberg error diffusion.
    private fun quantize(
        pixels: DoubleArray,
        width: Int,
        height: Int,
        palette: List<PaletteColor>
    ): ByteArray {
        val result = ByteArray(width * height)
        repeat(height) { y ->
            repeat(width) { x ->
                val offset = (y * width + x) * 3
                val nearest = closestColor(
                    red = pixels[offset],
                    green = pixels[offset + 1],
                    blue = pixels[offset + 2],
                    palette = palette
                )
                // toByte keeps only the low 8 bits, so device values above 255 wrap.
                result[y * width + x] = nearest.deviceValue.toByte()
                val errorRed = pixels[offset] - nearest.red
                val errorGreen = pixels[offset + 1] - nearest.green
                val errorBlue = pixels[offset + 2] - nearest.blue
                // Writing back the chosen colour settles this pixel; error is only passed right or
                // down, to pixels not yet visited.
                pixels[offset] = nearest.red
                pixels[offset + 1] = nearest.green
                pixels[offset + 2] = nearest.blue
                // Weights 7/16, 3/16, 5/16 and 1/16 sum to 1, so all error is passed on unless a
                // neighbour lies outside the image.
                diffuse(pixels, width, height, x + 1, y, errorRed, errorGreen, errorBlue, 0.4375)
                diffuse(pixels, width, height, x - 1, y + 1, errorRed, errorGreen, errorBlue, 0.1875)
                diffuse(pixels, width, height, x, y + 1, errorRed, errorGreen, errorBlue, 0.3125)
                diffuse(pixels, width, height, x + 1, y + 1, errorRed, errorGreen, errorBlue, 0.0625)
            }
        }
        return result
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
        // Neighbours past an edge drop their share of the error, and clamping keeps accumulated
        // values within 0 to 255.
        if (x !in 0 until width || y !in 0 until height) return
        val offset = (y * width + x) * 3
        pixels[offset] = clamp(pixels[offset] + errorRed * weight)
        pixels[offset + 1] = clamp(pixels[offset + 1] + errorGreen * weight)
        pixels[offset + 2] = clamp(pixels[offset + 2] + errorBlue * weight)
    }

    // Picks the palette entry with the smallest luminance-weighted squared distance.
    private fun closestColor(
        red: Double,
        green: Double,
        blue: Double,
        palette: List<PaletteColor>
    ): PaletteColor {
        var best: PaletteColor? = null
        var bestDistance = 0.0
        palette.forEach { color ->
            val distance = ((red - color.red) * (red - color.red) * 0.3) +
                ((green - color.green) * (green - color.green) * 0.59) +
                ((blue - color.blue) * (blue - color.blue) * 0.11)
            // The strict comparison keeps the earlier palette entry when two distances tie.
            if (best == null || bestDistance > distance) {
                best = color
                bestDistance = distance
            }
        }
        // best is null only for an empty palette, for example colorCount 0, where first() throws
        // NoSuchElementException.
        return best ?: palette.first()
    }

    private fun palette(configuration: MeikaiMifareConfiguration): List<PaletteColor> {
        // Matches pairs like "010": "0x05" in the JSON text, with a three-digit binary key and a
        // quoted value; with a repeated key, associate keeps the last one.
        val keyRegex = Regex("\\\"([01]{3})\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"")
        val values = keyRegex.findAll(configuration.colorDictionaryJson).associate { match ->
            match.groupValues[1] to parseDeviceValue(match.groupValues[2])
        }
        // take(colorCount) keeps the leading entries, at most seven; entries whose key is missing
        // from the dictionary use their list index as device value.
        return listOf(
            PaletteColor("000", 0.0, 0.0, 0.0, 0),
            PaletteColor("001", 255.0, 255.0, 255.0, 1),
            PaletteColor("010", 220.0, 30.0, 20.0, 2),
            PaletteColor("011", 220.0, 190.0, 0.0, 3),
            PaletteColor("100", 0.0, 140.0, 60.0, 4),
            PaletteColor("101", 0.0, 60.0, 160.0, 5),
            PaletteColor("110", 220.0, 100.0, 0.0, 6)
        ).take(configuration.colorCount).mapIndexed { index, color ->
            color.copy(deviceValue = values[color.key] ?: index)
        }
    }

    /**
     * Reads "0x"-prefixed text as hex, so "0x1F" gives 31, and anything else as decimal;
     * unparseable text gives 0.
     */
    private fun parseDeviceValue(rawValue: String): Int {
        val value = rawValue.trim()
        return if (value.startsWith("0x", ignoreCase = true)) {
            value.drop(2).toIntOrNull(16) ?: 0
        } else {
            value.toIntOrNull() ?: 0
        }
    }

    /**
     * Stretches values away from 128 by 1.2: 200 becomes 214.4, and 20 becomes -1.6, which is
     * clamped to 0.
     */
    private fun contrast(value: Double): Double = clamp(((value - 128.0) * 1.2) + 128.0)

    private fun clamp(value: Double): Double = value.coerceIn(0.0, 255.0)

    /**
     * key is the three-digit code looked up in the colour dictionary; red, green and blue are on a
     * 0 to 255 scale.
     */
    private data class PaletteColor(
        val key: String,
        val red: Double,
        val green: Double,
        val blue: Double,
        val deviceValue: Int
    )
}
