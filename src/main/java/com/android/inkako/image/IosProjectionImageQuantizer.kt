/*
 * Converts an ARGB image into one palette code per pixel, plus an opaque ARGB preview of the
 * chosen colours, for a target with a small fixed palette. quantize checks its inputs, composites
 * any transparency over white and precomputes each palette entry's luminance and Lab values. It
 * then hands the pixels to one of several strategies: plain nearest-colour, error diffusion, or
 * sharpen-and-threshold. Every strategy reports each decision through writeOutput into two arrays
 * sized to the image. The object holds only constants and lookup tables, so calls share no mutable
 * state.
 */
package com.android.inkako.image

import kotlin.math.cbrt
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

internal object IosProjectionImageQuantizer {
    /**
     * Precondition: argbPixels is row-major with width*height entries. The NEAREST path ignores
     * width and height apart from validation. TEXT_OPTIMIZED ignores both matching and contrast.
     */
    fun quantize(
        argbPixels: IntArray,
        width: Int,
        height: Int,
        palette: List<ProjectionPaletteColor>,
        algorithm: ProjectionQuantizationAlgorithm,
        matching: ProjectionColorMatching = ProjectionColorMatching.IOS_WEIGHTED_LAB,
        contrast: Double = 1.0,
    ): ProjectionQuantizationResult {
        require(width > 0 && height > 0) { "Projection dimensions must be positive" }
        require(argbPixels.size == width * height) { "ARGB pixel count ${argbPixels.size} does not match ${width}x$height" }
        // At least two entries are needed because text mode and the two-colour match rule pick
        // separate darkest and lightest entries.
        require(palette.size >= 2) { "Projection palette must contain at least two colours" }
        require(contrast > 0.0) { "Projection contrast must be positive" }

        val prepared = PreparedPalette(palette)
        // When every pixel is already opaque, the caller's own array comes back unchanged; it is
        // read and never written.
        val source = compositeTransparencyOverWhite(argbPixels)
        val pixels = ByteArray(source.size)
        val preview = IntArray(source.size)

        // Only this pairing takes the dedicated routine. Floyd-Steinberg with any other matching
        // goes through the generic diffusion loop with the same weights.
        if (algorithm == ProjectionQuantizationAlgorithm.FLOYD_STEINBERG &&
            matching == ProjectionColorMatching.NRF_EPD_COMPAT
        ) {
            quantizeNrfFloydSteinberg(source, width, height, prepared, contrast, pixels, preview)
        } else when (algorithm) {
            ProjectionQuantizationAlgorithm.ATKINSON -> {
                // Atkinson pushes error two rows down (dy = 2), so it needs three buffered error
                // rows. The other patterns reach only one row ahead and need two.
                quantizeWithDiffusion(source, width, height, prepared, matching, contrast, ATKINSON_PATTERN, 3, pixels, preview)
            }
            ProjectionQuantizationAlgorithm.SIERRA_LITE -> {
                quantizeWithDiffusion(source, width, height, prepared, matching, contrast, SIERRA_LITE_PATTERN, 2, pixels, preview)
            }
            ProjectionQuantizationAlgorithm.FLOYD_STEINBERG -> {
                quantizeWithDiffusion(source, width, height, prepared, matching, contrast, FLOYD_STEINBERG_PATTERN, 2, pixels, preview)
            }
            ProjectionQuantizationAlgorithm.NEAREST -> quantizeNearest(source, prepared, matching, contrast, pixels, preview)
            ProjectionQuantizationAlgorithm.TEXT_OPTIMIZED -> quantizeTextOptimized(source, width, height, prepared, pixels, preview)
        }

        return ProjectionQuantizationResult(pixels, preview)
    }

    /**
     * Classic Floyd-Steinberg over two working rows of contrast-adjusted channel values. Each
     * error share is added to the stored neighbour value and clamped straight away, so a stored
     * value never leaves 0..255. The generic loop differs: it sums raw error and clamps once, when
     * the pixel is read.
     */
    private fun quantizeNrfFloydSteinberg(
        sourceArgb: IntArray,
        width: Int,
        height: Int,
        palette: PreparedPalette,
        contrast: Double,
        pixelCodes: ByteArray,
        previewArgb: IntArray,
    ) {
        val rowValueCount = width * CHANNEL_COUNT
        var current = DoubleArray(rowValueCount)
        var next = DoubleArray(rowValueCount)
        // Rows 0 and 1 are loaded before the loop, because the first pixel already spreads error
        // into row 1.
        fillWorkingRow(current, sourceArgb, width, 0, contrast)
        if (height > 1) fillWorkingRow(next, sourceArgb, width, 1, contrast)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val p = x * CHANNEL_COUNT
                val r = current[p]
                val g = current[p + 1]
                val b = current[p + 2]
                // No clamp is needed here, since addClampedError has already kept every stored
                // value in range.
                val selected = palette.nearestIndex(r, g, b, ProjectionColorMatching.NRF_EPD_COMPAT)
                writeOutput(y * width + x, selected, palette, pixelCodes, previewArgb)
                val chosen = palette.colors[selected]
                val errorR = r - chosen.r
                val errorG = g - chosen.g
                val errorB = b - chosen.b
                // Example: r = 200 matched to a red channel of 255 gives errorR = -55, so the
                // right neighbour's red drops by 55*7/16 ≈ 24.06. Shares that would fall outside
                // the image are dropped, not redistributed.
                if (x + 1 < width) addClampedError(current, p + CHANNEL_COUNT, errorR, errorG, errorB, 7.0 / 16.0)
                if (y + 1 < height) {
                    if (x > 0) addClampedError(next, p - CHANNEL_COUNT, errorR, errorG, errorB, 3.0 / 16.0)
                    addClampedError(next, p, errorR, errorG, errorB, 5.0 / 16.0)
                    if (x + 1 < width) addClampedError(next, p + CHANNEL_COUNT, errorR, errorG, errorB, 1.0 / 16.0)
                }
            }

            // Rotate the two working rows and preload the row after next.
            val reusable = current
            current = next
            next = reusable
            // After the swap, next holds the finished row and is refilled with row y+2. Near the
            // bottom it is left stale, but no later pixel reads it.
            if (y + 2 < height) fillWorkingRow(next, sourceArgb, width, y + 2, contrast)
        }
    }

    /**
     * Writes the width pixels of source row sourceY as interleaved r,g,b doubles with contrast
     * applied, overwriting whatever the buffer held.
     */
    private fun fillWorkingRow(
        row: DoubleArray,
        sourceArgb: IntArray,
        width: Int,
        sourceY: Int,
        contrast: Double,
    ) {
        var srcIndex = sourceY * width
        var targetIndex = 0
        while (targetIndex < width * CHANNEL_COUNT) {
            val pixel = sourceArgb[srcIndex++]
            row[targetIndex++] = adjustContrast(red(pixel).toDouble(), contrast)
            row[targetIndex++] = adjustContrast(green(pixel).toDouble(), contrast)
            row[targetIndex++] = adjustContrast(blue(pixel).toDouble(), contrast)
        }
    }

    /**
     * Adds weight times each channel's error at channelIndex..channelIndex+2 and clamps each sum
     * to 0..255.
     */
    private fun addClampedError(
        row: DoubleArray,
        channelIndex: Int,
        errorR: Double,
        errorG: Double,
        errorB: Double,
        weight: Double,
    ) {
        row[channelIndex] = clamp(row[channelIndex] + errorR * weight)
        row[channelIndex + 1] = clamp(row[channelIndex + 1] + errorG * weight)
        row[channelIndex + 2] = clamp(row[channelIndex + 2] + errorB * weight)
    }

    /**
     * Generic error diffusion driven by a table of (dx, dy, weight) steps. errorRowCount must be
     * greater than the largest dy in the pattern. Otherwise a target row would share a buffer slot
     * with the row being scanned, and that slot is zeroed at the end of the row.
     */
    private fun quantizeWithDiffusion(
        sourceArgb: IntArray,
        width: Int,
        height: Int,
        palette: PreparedPalette,
        matching: ProjectionColorMatching,
        contrast: Double,
        pattern: Array<DiffusionStep>,
        errorRowCount: Int,
        pixelCodes: ByteArray,
        previewArgb: IntArray,
    ) {
        // Ring buffer of error rows, indexed by y modulo the number of rows the pattern reaches.
        val errors = Array(errorRowCount) { DoubleArray(width * CHANNEL_COUNT) }
        for (y in 0 until height) {
            val scanRow = errors[y % errorRowCount]
            for (x in 0 until width) {
                val pixel = y * width + x
                val p = x * CHANNEL_COUNT
                val sourcePixel = sourceArgb[pixel]
                // The error is added after the contrast step, and the sum is clamped so the Lab
                // conversion and the match rules only see 0..255.
                val r = clamp(adjustContrast(red(sourcePixel).toDouble(), contrast) + scanRow[p])
                val g = clamp(adjustContrast(green(sourcePixel).toDouble(), contrast) + scanRow[p + 1])
                val b = clamp(adjustContrast(blue(sourcePixel).toDouble(), contrast) + scanRow[p + 2])
                val selected = palette.nearestIndex(r, g, b, matching)
                writeOutput(pixel, selected, palette, pixelCodes, previewArgb)
                val chosen = palette.colors[selected]
                val errorR = r - chosen.r
                val errorG = g - chosen.g
                val errorB = b - chosen.b

                for (step in pattern) {
                    val targetX = x + step.dx
                    val targetY = y + step.dy
                    // Shares aimed past an image edge are discarded, so border pixels pass on less
                    // than their full error.
                    if (targetX !in 0 until width || targetY !in 0 until height) continue
                    val targetRow = errors[targetY % errorRowCount]
                    val targetPixel = targetX * CHANNEL_COUNT
                    targetRow[targetPixel] += errorR * step.weight
                    targetRow[targetPixel + 1] += errorG * step.weight
                    targetRow[targetPixel + 2] += errorB * step.weight
                }
            }
            // This slot is reused next for row y+errorRowCount. Without zeroing it, errors from
            // this row would leak into that later row.
            scanRow.fill(0.0)
        }
    }

    /**
     * Matches each pixel on its own, with no error diffusion, so the result for a pixel depends
     * only on its own colour.
     */
    private fun quantizeNearest(
        sourceArgb: IntArray,
        palette: PreparedPalette,
        matching: ProjectionColorMatching,
        contrast: Double,
        pixelCodes: ByteArray,
        previewArgb: IntArray,
    ) {
        for (index in sourceArgb.indices) {
            val pixel = sourceArgb[index]
            val selected = palette.nearestIndex(
                adjustContrast(red(pixel).toDouble(), contrast),
                adjustContrast(green(pixel).toDouble(), contrast),
                adjustContrast(blue(pixel).toDouble(), contrast),
                matching,
            )
            writeOutput(index, selected, palette, pixelCodes, previewArgb)
        }
    }

    /**
     * Sharpens each channel, folds the result to an 8-bit luma and builds a histogram. An Otsu
     * threshold then splits the image between the palette's darkest and lightest entries.
     */
    private fun quantizeTextOptimized(
        sourceArgb: IntArray,
        width: Int,
        height: Int,
        palette: PreparedPalette,
        pixelCodes: ByteArray,
        previewArgb: IntArray,
    ) {
        val sharpened = IntArray(sourceArgb.size)
        val histogram = IntArray(256)

        for (y in 0 until height) {
            // Edge pixels reuse the nearest in-image row or column, so the 3x3 neighbourhood never
            // reads outside the image.
            val previousY = (y - 1).coerceAtLeast(0)
            val nextY = (y + 1).coerceAtMost(height - 1)
            val previousRow = previousY * width
            val currentRow = y * width
            val nextRow = nextY * width
            for (x in 0 until width) {
                val left = (x - 1).coerceAtLeast(0)
                val right = (x + 1).coerceAtMost(width - 1)
                val pixel = currentRow + x
                val source = sourceArgb[pixel]
                val red = sharpenChannel(red(source), sourceArgb, previousRow, currentRow, nextRow, left, x, right, RED_SHIFT)
                val green = sharpenChannel(green(source), sourceArgb, previousRow, currentRow, nextRow, left, x, right, GREEN_SHIFT)
                val blue = sharpenChannel(blue(source), sourceArgb, previousRow, currentRow, nextRow, left, x, right, BLUE_SHIFT)
                // Same weights as luminance(). toInt truncates, and the clamp keeps the value a
                // valid histogram index.
                val luma = (red * LUMA_R + green * LUMA_G + blue * LUMA_B).toInt().coerceIn(0, 255)
                sharpened[pixel] = luma
                histogram[luma]++
            }
        }

        // Binarize against the Otsu threshold using the darkest and lightest palette entries.
        val threshold = otsuThreshold(histogram, sourceArgb.size)
        // minBy and maxBy return the first index on ties. If all entries share one luminance, both
        // pick index 0.
        val darkest = palette.colors.indices.minBy { palette.colors[it].luminance }
        val whitest = palette.colors.indices.maxBy { palette.colors[it].luminance }
        for (index in sharpened.indices) {
            // Pixels with luma up to the threshold (Otsu's dark class) map to the darkest entry.
            // For a uniform image the threshold stays 0, so only a black one maps to the darkest.
            writeOutput(index, if (sharpened[index] <= threshold) darkest else whitest, palette, pixelCodes, previewArgb)
        }
    }

    // Unsharp mask: pushes the channel away from its 3x3 Gaussian blur.
    private fun sharpenChannel(
        source: Int,
        sourceArgb: IntArray,
        previousRow: Int,
        currentRow: Int,
        nextRow: Int,
        previousX: Int,
        x: Int,
        nextX: Int,
        shift: Int,
    ): Int {
        // ushr followed by the 0xFF mask extracts one channel, whatever the sign of the packed
        // int.
        fun channel(pixels: IntArray, shift: Int, index: Int): Int = (pixels[index] ushr shift) and 0xFF

        // A 1-2-1 by 1-2-1 kernel whose weights sum to 16, so dividing by 16.0 gives a weighted
        // mean that keeps its fraction.
        val blurred =
            (
                channel(sourceArgb, shift, previousRow + previousX) +
                    2 * channel(sourceArgb, shift, previousRow + x) +
                    channel(sourceArgb, shift, previousRow + nextX) +
                    2 * channel(sourceArgb, shift, currentRow + previousX) +
                    4 * channel(sourceArgb, shift, currentRow + x) +
                    2 * channel(sourceArgb, shift, currentRow + nextX) +
                    channel(sourceArgb, shift, nextRow + previousX) +
                    2 * channel(sourceArgb, shift, nextRow + x) +
                    channel(sourceArgb, shift, nextRow + nextX)
                ) / 16.0
        // Example: source 100 with blurred 80 gives 120. Source 250 with blurred 200 gives 300,
        // which is clamped to 255.
        return (source + (source - blurred)).roundToInt().coerceIn(0, 255)
    }

    /**
     * Otsu's method: tries each luma as the last value of the dark class and keeps the one that
     * maximises backgroundWeight*foregroundWeight*(meanDifference)^2. That is the between-class
     * variance without its constant divisor, which does not change the winner.
     */
    private fun otsuThreshold(histogram: IntArray, totalPixels: Int): Int {
        if (totalPixels <= 0) return 0
        var total = 0L
        // The sum of all luma values is kept in a Long, so large images cannot overflow it.
        for (value in histogram.indices) total += value.toLong() * histogram[value]
        var background = 0L
        var backgroundWeight = 0
        var bestVariance = 0.0
        var threshold = 0
        for (value in histogram.indices) {
            backgroundWeight += histogram[value]
            // Leading empty bins have no dark class yet and are skipped.
            if (backgroundWeight == 0) continue
            val foregroundWeight = totalPixels - backgroundWeight
            // Once every pixel sits in the dark class there is no split left to score, so the scan
            // stops.
            if (foregroundWeight == 0) break
            background += value.toLong() * histogram[value]
            val backgroundMean = background.toDouble() / backgroundWeight
            val foregroundMean = (total - background).toDouble() / foregroundWeight
            val meanDifference = backgroundMean - foregroundMean
            val variance = backgroundWeight.toDouble() * foregroundWeight * meanDifference * meanDifference
            // Strict > keeps the lowest threshold when several give the same variance.
            if (variance > bestVariance) {
                bestVariance = variance
                threshold = value
            }
        }
        return threshold
    }

    /**
     * The single place where results are stored. toByte keeps only the low 8 bits of the palette
     * value, so values above 127 come out negative.
     */
    private fun writeOutput(
        pixelIndex: Int,
        paletteIndex: Int,
        palette: PreparedPalette,
        pixelCodes: ByteArray,
        previewArgb: IntArray,
    ) {
        val color = palette.colors[paletteIndex]
        pixelCodes[pixelIndex] = color.value.toByte()
        previewArgb[pixelIndex] = color.argb
    }

    /**
     * Converts each palette entry once, so the per-pixel search only computes distances.
     */
    private class PreparedPalette(source: List<ProjectionPaletteColor>) {
        val colors: Array<PreparedColor> = source.map { PreparedColor(it) }.toTypedArray()

        fun nearestIndex(r: Double, g: Double, b: Double, matching: ProjectionColorMatching): Int = when (matching) {
            ProjectionColorMatching.IOS_WEIGHTED_LAB -> nearestIosLab(r, g, b)
            ProjectionColorMatching.NRF_EPD_COMPAT -> nearestNrfCompatible(r, g, b)
        }

        /**
         * Squared Lab distance with the lightness difference weighted twice as heavily as each
         * colour axis. Ties keep the lower index.
         */
        private fun nearestIosLab(r: Double, g: Double, b: Double): Int {
            val source = genericLab(r, g, b)
            var bestIndex = 0
            var bestDistance = Double.MAX_VALUE
            for (index in colors.indices) {
                val target = colors[index].genericLab
                val dl = source.l - target.l
                val da = source.a - target.a
                val db = source.b - target.b
                val distance = 2.0 * dl * dl + da * da + db * db
                if (distance < bestDistance) {
                    bestDistance = distance
                    bestIndex = index
                }
            }
            return bestIndex
        }

        /**
         * Applies rules chosen by palette size before falling back to a weighted Lab search.
         */
        private fun nearestNrfCompatible(r: Double, g: Double, b: Double): Int {
            // Two-colour panels split by luminance only.
            if (colors.size == 2) {
                // Example: (100, 100, 100) has luminance 100 < 128, so it takes the darkest entry.
                return if (luminance(r, g, b) < 128.0) darkestIndex() else lightestIndex()
            }
            // Three-colour panels: strongly red pixels map to the entry with code 2.
            if (colors.size == 3) {
                // If no entry carries value 2, index 2 is used as the red slot.
                val redIndex = colors.indexOfFirst { it.value == 2 }.takeIf { it >= 0 } ?: 2
                // Example: (200, 100, 90) passes all three tests (200 > 120, 200 > 150, 200 > 135)
                // and maps to the red entry even though it is fairly light.
                if (r > 120.0 && r > g * 1.5 && r > b * 1.5) return redIndex
                return if (luminance(r, g, b) < 128.0) darkestIndex() else lightestIndex()
            }
            // Six-colour panels: bluish pixels map to the entry with code 5 when present.
            if (colors.size == 6 && r < 50.0 && g < 150.0 && b > 100.0) {
                val blueIndex = colors.indexOfFirst { it.value == 5 }
                if (blueIndex >= 0) return blueIndex
            }

            val pixel = nrfLab(r, g, b)
            var bestIndex = 0
            var bestDistance = Double.MAX_VALUE
            for (index in colors.indices) {
                val target = colors[index].nrfLab
                val dl = pixel.l - target.l
                val da = pixel.a - target.a
                val db = pixel.b - target.b
                // Lightness counts 0.2 and each colour axis 3.0, so hue and saturation differences
                // dominate. A pixel with a distant lightness but a close hue can still win.
                val distance = 0.2 * dl * dl + 3.0 * da * da + 3.0 * db * db
                if (distance < bestDistance) {
                    bestDistance = distance
                    bestIndex = index
                }
            }
            return bestIndex
        }

        /**
         * Both helpers return the first index on ties.
         */
        private fun darkestIndex(): Int = colors.indices.minBy { colors[it].luminance }

        private fun lightestIndex(): Int = colors.indices.maxBy { colors[it].luminance }
    }

    /**
     * Caches one palette entry's channels as doubles, its opaque ARGB preview colour, its
     * luminance and both Lab forms.
     */
    private class PreparedColor(source: ProjectionPaletteColor) {
        val r = source.r.toDouble()
        val g = source.g.toDouble()
        val b = source.b.toDouble()
        val value = source.value
        val argb = 0xFF000000.toInt() or
            (source.r shl RED_SHIFT) or
            (source.g shl GREEN_SHIFT) or
            source.b
        val luminance = luminance(r, g, b)
        val genericLab = genericLab(r, g, b)
        val nrfLab = nrfLab(r, g, b)
    }

    private data class Lab(val l: Double, val a: Double, val b: Double)

    private data class DiffusionStep(val dx: Int, val dy: Int, val weight: Double)

    private fun luminance(r: Double, g: Double, b: Double): Double = LUMA_R * r + LUMA_G * g + LUMA_B * b

    /**
     * The standard sRGB-to-XYZ-to-CIE-Lab conversion. It differs from nrfLab only in how many
     * digits the matrix coefficients keep.
     */
    private fun genericLab(r: Double, g: Double, b: Double): Lab {
        val lr = linearRgb(r) * 100.0
        val lg = linearRgb(g) * 100.0
        val lb = linearRgb(b) * 100.0
        val x = 0.4124564 * lr + 0.3575761 * lg + 0.1804375 * lb
        val y = 0.2126729 * lr + 0.7151522 * lg + 0.0721750 * lb
        val z = 0.0193339 * lr + 0.1191920 * lg + 0.9503041 * lb
        return xyzToLab(x, y, z)
    }

    private fun nrfLab(r: Double, g: Double, b: Double): Lab {
        val lr = linearRgb(r) * 100.0
        val lg = linearRgb(g) * 100.0
        val lb = linearRgb(b) * 100.0
        val x = 0.4124 * lr + 0.3576 * lg + 0.1805 * lb
        val y = 0.2126 * lr + 0.7152 * lg + 0.0722 * lb
        val z = 0.0193 * lr + 0.1192 * lg + 0.9505 * lb
        return xyzToLab(x, y, z)
    }

    /**
     * Normalises XYZ by the reference white before applying the Lab formulas.
     */
    private fun xyzToLab(x: Double, y: Double, z: Double): Lab {
        val fx = pivotXyz(x / 95.047)
        val fy = pivotXyz(y / 100.0)
        val fz = pivotXyz(z / 108.883)
        return Lab(116.0 * fy - 16.0, 500.0 * (fx - fy), 200.0 * (fy - fz))
    }

    /**
     * Cube root above the small cutoff, and a straight line below it, so the curve stays finite in
     * slope near zero.
     */
    private fun pivotXyz(value: Double): Double =
        if (value > 0.008856) cbrt(value) else 7.787 * value + 16.0 / 116.0

    /**
     * Whole channel values come from the lookup table. Fractional values, which contrast and
     * diffused error produce, use the same formula directly. Example: 128.0 is looked up, while
     * 128.5 is computed.
     */
    private fun linearRgb(value: Double): Double {
        val clamped = clamp(value)
        val wholeValue = clamped.toInt()
        if (clamped == wholeValue.toDouble()) return LINEAR_RGB_8BIT[wholeValue]
        val channel = clamped / 255.0
        return if (channel > 0.04045) ((channel + 0.055) / 1.055).pow(2.4) else channel / 12.92
    }

    // sRGB-to-linear lookup for whole 8-bit channel values.
    private val LINEAR_RGB_8BIT = DoubleArray(256) { value ->
        val channel = value / 255.0
        if (channel > 0.04045) ((channel + 0.055) / 1.055).pow(2.4) else channel / 12.92
    }

    /**
     * Blends each non-opaque pixel over white; the +127 makes the integer division round to
     * nearest. Example: alpha 128 over black gives (0 + 255*127 + 127)/255 = 127 for each channel.
     */
    private fun compositeTransparencyOverWhite(source: IntArray): IntArray {
        // The fast path returns the input array itself, with no copy.
        if (source.all { pixel -> (pixel ushr ALPHA_SHIFT) == 0xFF }) return source
        return IntArray(source.size) { index ->
            val pixel = source[index]
            val alpha = pixel ushr ALPHA_SHIFT
            if (alpha == 0xFF) return@IntArray pixel
            val blue = ((blue(pixel) * alpha + 255 * (0xFF - alpha) + 127) / 0xFF)
            val green = ((green(pixel) * alpha + 255 * (0xFF - alpha) + 127) / 0xFF)
            val red = ((red(pixel) * alpha + 255 * (0xFF - alpha) + 127) / 0xFF)
            (0xFF shl ALPHA_SHIFT) or (red shl RED_SHIFT) or (green shl GREEN_SHIFT) or blue
        }
    }

    /**
     * Scales the distance from mid-grey 128. Example: contrast 2 takes 160 to 192 and 200 to 272,
     * which is clamped to 255. A contrast of exactly 1.0 skips the work and returns the value
     * unclamped.
     */
    private fun adjustContrast(value: Double, contrast: Double): Double =
        if (contrast == 1.0) value else clamp((value - 128.0) * contrast + 128.0)

    private fun clamp(value: Double): Double = min(255.0, max(0.0, value))

    /**
     * shr is safe here because the 0xFF mask discards any sign-extended bits.
     */
    private fun red(argb: Int): Int = (argb shr RED_SHIFT) and 0xFF

    private fun green(argb: Int): Int = (argb shr GREEN_SHIFT) and 0xFF

    private fun blue(argb: Int): Int = argb and 0xFF

    private const val CHANNEL_COUNT = 3
    private const val RED_SHIFT = 16
    private const val GREEN_SHIFT = 8
    private const val BLUE_SHIFT = 0
    private const val ALPHA_SHIFT = 24
    private const val LUMA_R = 0.299
    private const val LUMA_G = 0.587
    private const val LUMA_B = 0.114

    /**
     * The six weights sum to 6/8, so a quarter of each error is never passed on.
     */
    private val ATKINSON_PATTERN = arrayOf(
        DiffusionStep(1, 0, 1.0 / 8.0),
        DiffusionStep(2, 0, 1.0 / 8.0),
        DiffusionStep(-1, 1, 1.0 / 8.0),
        DiffusionStep(0, 1, 1.0 / 8.0),
        DiffusionStep(1, 1, 1.0 / 8.0),
        DiffusionStep(0, 2, 1.0 / 8.0),
    )

    /**
     * Weights sum to 1: half goes right, and a quarter goes to each of the two pixels below.
     */
    private val SIERRA_LITE_PATTERN = arrayOf(
        DiffusionStep(1, 0, 2.0 / 4.0),
        DiffusionStep(-1, 1, 1.0 / 4.0),
        DiffusionStep(0, 1, 1.0 / 4.0),
    )

    /**
     * The same weights as the dedicated routine, but here they go through the generic loop's
     * read-time clamping.
     */
    private val FLOYD_STEINBERG_PATTERN = arrayOf(
        DiffusionStep(1, 0, 7.0 / 16.0),
        DiffusionStep(-1, 1, 3.0 / 16.0),
        DiffusionStep(0, 1, 5.0 / 16.0),
        DiffusionStep(1, 1, 1.0 / 16.0),
    )
}
