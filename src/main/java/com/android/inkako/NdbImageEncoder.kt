/*
 * Turns a source bitmap into a screen-sized preview and per-pixel device codes for e-ink targets
 * reached over Bluetooth or NFC. Every path first draws the source, or a placeholder label when it
 * is null, onto a white canvas of the screen size. It then quantizes that canvas against a palette
 * whose entries carry hardware codes, which yields a preview bitmap and one code byte per pixel.
 * Bluetooth profiles then have those codes rotated or transformed by device family and packed into
 * bytes by color mode, while NFC returns the codes unpacked for the payload builder. Palettes come
 * from fixed tables, from a profile's JSON color mapping, or from the NFC device's configuration.
 */
package com.android.inkako

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import com.android.inkako.bluetooth.BluetoothDeviceFamily
import com.android.inkako.bluetooth.EinkPixelCodec
import com.android.inkako.bluetooth.InkcardPacketCodec
import com.android.inkako.bluetooth.MoteeProjectionPixelTransform
import com.android.inkako.bluetooth.StandardEinkProjectionPixelTransform
import com.android.inkako.bluetooth.StandardEinkSixColorPixelCodec
import com.android.inkako.image.IosProjectionImageQuantizer
import com.android.inkako.image.ProjectionColorMatching
import com.android.inkako.image.ProjectionPaletteColor
import com.android.inkako.image.ProjectionQuantizationAlgorithm
import com.android.inkako.nfc.JiaxianColorMode

import kotlin.math.max

import org.json.JSONObject

/**
 * Renders the preview of one request with one algorithm. A Bluetooth target also gets the encoded
 * image and the signature of the profile it was encoded for; an NFC target gets the payload to
 * send.
 */
internal fun prepareProjectionPreview(
    request: ProjectionPreviewRequest,
    algorithm: ProjectionImageAlgorithm,
): ProjectionPreviewRenderResult = when (val target = request.target) {
    is ProjectionPreviewTarget.Bluetooth -> {
        // The profile decides size, palette, transform and packing; the signature stored with the
        // result is taken from the target as given, not derived from the encoding.
        val prepared = NdbImageEncoder.prepareProjection(request.source, target.device.profile, algorithm)
        ProjectionPreviewRenderResult(
            previewBitmap = prepared.previewBitmap,
            bleEncodedData = prepared.encodedData,
            bluetoothProfileSignature = target.renderProfileSignature,
            algorithm = algorithm,
        )
    }
    is ProjectionPreviewTarget.Nfc -> {
        // Codes stay unpacked here; ProjectionPayload.fromPreparedPixels builds the device payload
        // from them.
        val prepared = NdbImageEncoder.prepareNfcProjectionPixels(request.source, target.device, algorithm)
        ProjectionPreviewRenderResult(
            previewBitmap = prepared.previewBitmap,
            nfcPayload = ProjectionPayload.fromPreparedPixels(prepared.pixelCodes, target.device),
            algorithm = algorithm,
        )
    }
}

/**
 * Holds only constants and read-only palette lists; each call allocates its own bitmaps and
 * arrays.
 */
internal object NdbImageEncoder {
    /**
     * Passed to the quantizer only on the NRF_EPD path; every other path uses a contrast of 1.0.
     */
    private const val NRF_DITHER_CONTRAST = 1.2

    /**
     * Each entry pairs an RGB target with the code byte written for pixels matched to it; packers
     * see the codes, not the list order. Black is 0 and white is 1, which is the low bit that
     * encodeBinaryCodes tests.
     */
    private val blackWhitePalette = listOf(
        ProjectionPaletteColor(0, 0, 0, 0x00),
        ProjectionPaletteColor(255, 255, 255, 0x01),
    )
    private val threeColorPalette = listOf(
        ProjectionPaletteColor(0, 0, 0, 0x00),
        ProjectionPaletteColor(255, 255, 255, 0x01),
        ProjectionPaletteColor(255, 0, 0, 0x02),
    )
    private val fourColorPalette = listOf(
        ProjectionPaletteColor(0, 0, 0, 0x00),
        ProjectionPaletteColor(255, 255, 255, 0x01),
        ProjectionPaletteColor(220, 190, 0, 0x02),
        ProjectionPaletteColor(220, 30, 20, 0x03),
    )
    /**
     * List order differs from the codes: red carries 0x03 and yellow 0x02, and no entry uses 0x04,
     * so the codes run from 0 to 6 with a gap.
     */
    private val sixColorPalette = listOf(
        ProjectionPaletteColor(0, 0, 0, 0x00),
        ProjectionPaletteColor(255, 255, 255, 0x01),
        ProjectionPaletteColor(220, 30, 20, 0x03),
        ProjectionPaletteColor(220, 190, 0, 0x02),
        ProjectionPaletteColor(0, 60, 160, 0x05),
        ProjectionPaletteColor(0, 140, 60, 0x06),
    )
    /**
     * Codes 0x00 to 0x07, so each fits in three bits.
     */
    private val eightColorPalette = listOf(
        ProjectionPaletteColor(0, 0, 0, 0x00),
        ProjectionPaletteColor(255, 255, 255, 0x01),
        ProjectionPaletteColor(220, 190, 0, 0x02),
        ProjectionPaletteColor(220, 30, 20, 0x03),
        ProjectionPaletteColor(0, 140, 60, 0x04),
        ProjectionPaletteColor(0, 60, 160, 0x05),
        ProjectionPaletteColor(220, 100, 0, 0x06),
        ProjectionPaletteColor(120, 0, 100, 0x07),
    )

    /**
     * Returns only the packed bytes; for NRF_EPD, prepareProjection forces FloydSteinberg whatever
     * is chosen here.
     */
    fun encode(source: Bitmap?, profile: BluetoothNdbProfile): ByteArray =
        prepareProjection(
            source = source,
            profile = profile,
            algorithm = if (profile.family == BluetoothDeviceFamily.NRF_EPD) {
                ProjectionImageAlgorithm.FloydSteinberg
            } else {
                ProjectionImageAlgorithm.Atkinson
            },
        ).encodedData

    /**
     * Inkcard packets have a fixed size, so the profile must be exactly 528x792 and the packed
     * result must equal InkcardPacketCodec.ENCODED_IMAGE_SIZE; either check throws
     * IllegalArgumentException otherwise.
     */
    fun encodeInkcard(source: Bitmap?, profile: BluetoothNdbProfile): ByteArray {
        require(profile.width == 528 && profile.height == 792) {
            "inkcard 实时分辨率必须为 528x792"
        }
        return prepareProjection(
            source = source,
            profile = profile,
            algorithm = ProjectionImageAlgorithm.Atkinson,
        ).encodedData.also { require(it.size == InkcardPacketCodec.ENCODED_IMAGE_SIZE) }
    }

    /**
     * Normalizes and quantizes at the profile's size, applies the family's pixel transform, then
     * packs by color mode; INKCARD returns early with its own packing.
     */
    fun prepareProjection(
        source: Bitmap?,
        profile: BluetoothNdbProfile,
        algorithm: ProjectionImageAlgorithm,
    ): ProjectionPreparedImage {
        // Zero or negative dimensions throw here, before any bitmap or width*height array is
        // allocated.
        require(profile.width > 0 && profile.height > 0) { "设备屏幕尺寸尚未就绪" }
        // NRF_EPD overrides the caller: the algorithm becomes FloydSteinberg, the source is
        // stretched instead of cropped, matching is NRF_EPD_COMPAT with contrast 1.2, and the
        // default palette is used.
        val (renderedBitmap, pixelCodes) = prepareQuantizedImage(
            source = source,
            width = profile.width,
            height = profile.height,
            modelName = profile.modelName,
            mode = profile.colorMode,
            algorithm = if (profile.family == BluetoothDeviceFamily.NRF_EPD) {
                ProjectionImageAlgorithm.FloydSteinberg
            } else {
                algorithm
            },
            nrfEpdCompatible = profile.family == BluetoothDeviceFamily.NRF_EPD,
            colorMappingJson = profile.colorMappingJson.takeIf {
                // NRF_EPD ignores custom color mappings.
                profile.family != BluetoothDeviceFamily.NRF_EPD
            },
        )
        // For STANDARD_EINK and MOTEE this holds the transformed codes; for every other family it
        // is the untouched quantized array. The branches below differ in which of the two they
        // pack.
        val encodeSource = when (profile.family) {
            BluetoothDeviceFamily.STANDARD_EINK -> StandardEinkProjectionPixelTransform.transformForProjection(
                pixelCodes = pixelCodes,
                width = profile.width,
                height = profile.height,
                screenCode = profile.screenCode,
                sendRotationDegreesOverride = profile.sendRotationDegrees,
            )
            BluetoothDeviceFamily.MOTEE -> MoteeProjectionPixelTransform.transformForProjection(
                pixelCodes = pixelCodes,
                width = profile.width,
                height = profile.height,
                sendRotationDegreesOverride = profile.sendRotationDegrees,
            )
            else -> pixelCodes
        }
        // INKCARD rotates the raw quantized codes, not encodeSource, and packs them column-major
        // itself, so the color-mode switch below never runs for it.
        if (profile.family == BluetoothDeviceFamily.INKCARD) {
            // Any rotation other than a right angle, such as 45, falls back to 0.
            val rotation = profile.sendRotationDegrees.takeIf {
                it in setOf(0, 90, 180, 270)
            } ?: 0
            val rotated = StandardEinkProjectionPixelTransform.rotateClockwise(
                pixelCodes = pixelCodes,
                width = profile.width,
                height = profile.height,
                clockwiseDegrees = rotation,
            )
            return ProjectionPreparedImage(
                previewBitmap = renderedBitmap,
                encodedData = InkcardPacketCodec.packColumnMajorPixelCodes(
                    rowMajorPixelCodes = rotated,
                    width = if (rotation == 90 || rotation == 270) {
                        profile.height
                    } else {
                        profile.width
                    },
                    height = if (rotation == 90 || rotation == 270) {
                        profile.width
                    } else {
                        profile.height
                    },
                ),
            )
        }
        // ThreeColor always packs the untransformed codes with screenCode as the driver code;
        // FourColor, SixColor and EightColor pack encodeSource.
        val encodedBytes = when (profile.colorMode) {
            // Only STANDARD_EINK and MOTEE use the local 1-bit packer on their transformed codes;
            // other families pass untransformed codes and the dimensions to EinkPixelCodec.
            BluetoothNdbColorMode.BlackWhite -> when (profile.family) {
                BluetoothDeviceFamily.STANDARD_EINK,
                BluetoothDeviceFamily.MOTEE, -> encodeBinaryCodes(encodeSource)
                else -> EinkPixelCodec.encodeBlackWhite(
                    pixelCodes = pixelCodes,
                    width = profile.width,
                    height = profile.height,
                )
            }
            BluetoothNdbColorMode.ThreeColor -> EinkPixelCodec.encodeThreeColor(
                pixelCodes = pixelCodes,
                width = profile.width,
                height = profile.height,
                driverCode = profile.screenCode,
            )
            BluetoothNdbColorMode.FourColor -> encodeFourColorCodes(encodeSource)
            BluetoothNdbColorMode.SixColor -> StandardEinkSixColorPixelCodec.pack(encodeSource)
            BluetoothNdbColorMode.EightColor -> StandardEinkOctalPixelCodec.pack(encodeSource)
        }
        return ProjectionPreparedImage(
            previewBitmap = renderedBitmap,
            encodedData = encodedBytes,
        )
    }

    /**
     * Preview without a device profile: nothing is encoded, no custom palette applies, and the
     * source is always cover-cropped and matched in weighted Lab.
     */
    fun renderPreview(
        source: Bitmap?,
        width: Int,
        height: Int,
        colorCount: Int,
        modelName: String,
        algorithm: ProjectionImageAlgorithm,
    ): Bitmap {
        // Only 2, 3, 4 and 6 map to their own modes; any other count, such as 5 or 0, renders as
        // EightColor.
        val colorMode = when (colorCount) {
            2 -> BluetoothNdbColorMode.BlackWhite
            3 -> BluetoothNdbColorMode.ThreeColor
            4 -> BluetoothNdbColorMode.FourColor
            6 -> BluetoothNdbColorMode.SixColor
            else -> BluetoothNdbColorMode.EightColor
        }
        return prepareQuantizedImage(
            source = source,
            width = width,
            height = height,
            modelName = modelName,
            mode = colorMode,
            algorithm = algorithm,
            nrfEpdCompatible = false,
        ).first
    }

    /**
     * nrfEpdCompatible switches three settings together: stretch versus cover-crop, the
     * color-matching mode, and the contrast.
     */
    private fun prepareQuantizedImage(
        source: Bitmap?,
        width: Int,
        height: Int,
        modelName: String,
        mode: BluetoothNdbColorMode,
        algorithm: ProjectionImageAlgorithm,
        nrfEpdCompatible: Boolean,
        colorMappingJson: String? = null,
    ): Pair<Bitmap, ByteArray> {
        val normalized = normalizeNdbBitmap(
            source = source,
            width = width,
            height = height,
            modelName = modelName,
            stretchToFit = nrfEpdCompatible,
        )
        // paletteFor prefers a parsed custom palette; a null mapping gives the mode's default
        // palette.
        return quantizePreparedBitmap(
            normalizedBitmap = normalized,
            width = width,
            height = height,
            colors = paletteFor(mode, colorMappingJson),
            algorithm = algorithm,
            colorMatching = if (nrfEpdCompatible) {
                ProjectionColorMatching.NRF_EPD_COMPAT
            } else {
                ProjectionColorMatching.IOS_WEIGHTED_LAB
            },
            contrast = if (nrfEpdCompatible) NRF_DITHER_CONTRAST else 1.0,
        )
    }

    /**
     * Size and palette come from the NFC device; the source is never stretched, and matching is
     * always weighted Lab at contrast 1.0.
     */
    fun prepareNfcProjectionPixels(
        source: Bitmap?,
        device: AndroidNfcDevice,
        algorithm: ProjectionImageAlgorithm,
    ): ProjectionPreparedPixels {
        val width = device.screenWidth
        val height = device.screenHeight
        require(width > 0 && height > 0) { "NFC 设备屏幕尺寸尚未就绪" }
        val prepared = quantizePreparedBitmap(
            normalizedBitmap = normalizeNdbBitmap(
                source = source,
                width = width,
                height = height,
                modelName = device.model,
                stretchToFit = false,
            ),
            width = width,
            height = height,
            colors = nfcPaletteFor(device),
            algorithm = algorithm,
            colorMatching = ProjectionColorMatching.IOS_WEIGHTED_LAB,
            contrast = 1.0,
        )
        return ProjectionPreparedPixels(
            previewBitmap = prepared.first,
            pixelCodes = prepared.second,
        )
    }

    /**
     * Reads width*height pixels row by row with stride width, which fits because
     * normalizeNdbBitmap creates exactly that size. The preview is built from the quantizer's
     * previewArgb, so it shows palette colors rather than the source colors.
     */
    private fun quantizePreparedBitmap(
        normalizedBitmap: Bitmap,
        width: Int,
        height: Int,
        colors: List<ProjectionPaletteColor>,
        algorithm: ProjectionImageAlgorithm,
        colorMatching: ProjectionColorMatching,
        contrast: Double,
    ): Pair<Bitmap, ByteArray> {
        val argb = IntArray(width * height)
        normalizedBitmap.getPixels(argb, 0, width, 0, 0, width, height)
        val quantized = IosProjectionImageQuantizer.quantize(
            argbPixels = argb,
            width = width,
            height = height,
            palette = colors,
            algorithm = algorithm.toQuantizationAlgorithm(),
            matching = colorMatching,
            contrast = contrast,
        )
        val previewBitmap = Bitmap.createBitmap(quantized.previewArgb, width, height, Bitmap.Config.ARGB_8888)
        return previewBitmap to quantized.pixelCodes
    }

    /**
     * Fills white first, so any edge the drawing leaves uncovered, and any transparent source
     * pixel, ends up white.
     */
    private fun normalizeNdbBitmap(
        source: Bitmap?,
        width: Int,
        height: Int,
        modelName: String,
        stretchToFit: Boolean,
    ): Bitmap {
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.WHITE)
        // A null source yields a placeholder: a bold label at 42% of the height and the model
        // name, or its fallback when blank, at 50%, both centered horizontally.
        if (source == null) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(34, 42, 40)
                textAlign = Paint.Align.CENTER
                isFakeBoldText = true
                textSize = 48f
            }
            canvas.drawText("INKAKO", width / 2f, height * 0.42f, paint)
            paint.isFakeBoldText = false
            paint.textSize = 24f
            canvas.drawText(modelName.ifBlank { "NDB" }, width / 2f, height * 0.50f, paint)
            return output
        }
        // Stretching fills the canvas exactly and ignores aspect ratio; otherwise the image is
        // scaled to cover the canvas and centered.
        val destinationRect = if (stretchToFit) {
            RectF(0f, 0f, width.toFloat(), height.toFloat())
        } else {
            // Example: a 400x300 source on a 200x200 screen gives scale max(0.5, 0.667) = 0.667,
            // so the target is 266x200 with left = -33 and top = 0, and about 33 px are cut from
            // each side.
            val scale = max(width.toFloat() / source.width, height.toFloat() / source.height)
            val targetWidth = (source.width * scale).toInt()
            val targetHeight = (source.height * scale).toInt()
            val left = (width - targetWidth) / 2
            val top = (height - targetHeight) / 2
            RectF(left.toFloat(), top.toFloat(), (left + targetWidth).toFloat(), (top + targetHeight).toFloat())
        }
        // A null source rect draws the whole bitmap; FILTER_BITMAP_FLAG smooths the scaling.
        canvas.drawBitmap(source, null, destinationRect, Paint(Paint.FILTER_BITMAP_FLAG))
        return output
    }

    /**
     * This when has no else branch, so a new ProjectionImageAlgorithm constant will not compile
     * until it is mapped here.
     */
    private fun ProjectionImageAlgorithm.toQuantizationAlgorithm(): ProjectionQuantizationAlgorithm =
        when (this) {
            ProjectionImageAlgorithm.Atkinson -> ProjectionQuantizationAlgorithm.ATKINSON
            ProjectionImageAlgorithm.FloydSteinberg -> ProjectionQuantizationAlgorithm.FLOYD_STEINBERG
            ProjectionImageAlgorithm.SierraLite -> ProjectionQuantizationAlgorithm.SIERRA_LITE
            ProjectionImageAlgorithm.Nearest -> ProjectionQuantizationAlgorithm.NEAREST
            ProjectionImageAlgorithm.TextOptimized -> ProjectionQuantizationAlgorithm.TEXT_OPTIMIZED
        }

    private fun paletteFor(
        mode: BluetoothNdbColorMode,
        colorMappingJson: String? = null,
    ): List<ProjectionPaletteColor> {
        // A usable custom mapping replaces the mode's palette entirely, whatever the color mode.
        parseCustomPalette(colorMappingJson)?.let { return it }
        return when (mode) {
            BluetoothNdbColorMode.BlackWhite -> blackWhitePalette
            BluetoothNdbColorMode.ThreeColor -> threeColorPalette
            BluetoothNdbColorMode.FourColor -> fourColorPalette
            BluetoothNdbColorMode.SixColor -> sixColorPalette
            BluetoothNdbColorMode.EightColor -> eightColorPalette
        }
    }

    /**
     * Parses a custom palette from the color-mapping JSON. Malformed input,
     * or fewer than two usable entries, returns null so the default palette
     * is used instead.
     */
    private fun parseCustomPalette(raw: String?): List<ProjectionPaletteColor>? {
        // Returns null for a null or blank string, unparsable JSON, or no array under either key;
        // the first key is checked before "mappings".
        if (raw.isNullOrBlank()) return null
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val mappings = json.optJSONArray("颜色映射") ?: json.optJSONArray("mappings") ?: return null
        val colors = ArrayList<ProjectionPaletteColor>()
        for (index in 0 until mappings.length()) {
            // Non-object entries are skipped. RGB reads "RGB", falling back to "rgb", and needs
            // exactly three integers after trimming, so "10,x,20" and "1,2,3,4" are both skipped.
            val item = mappings.optJSONObject(index) ?: continue
            val rgbText = item.optString("RGB", item.optString("rgb"))
            val parts = rgbText.split(',').mapNotNull { it.trim().toIntOrNull() }
            if (parts.size != 3) continue
            val hexText = item.optString("HEX", item.optString("hex"))
            // "0x1F" gives 31 and "7" gives 7; a missing or unparsable code falls back to the
            // entry's array index, counting skipped entries. Values are then clamped, so an RGB of
            // "300,0,0" becomes 255,0,0.
            val code = when {
                hexText.startsWith("0x", ignoreCase = true) -> hexText.drop(2).toIntOrNull(16)
                else -> hexText.toIntOrNull()
            } ?: index
            colors += ProjectionPaletteColor(
                r = parts[0].coerceIn(0, 255),
                g = parts[1].coerceIn(0, 255),
                b = parts[2].coerceIn(0, 255),
                value = code.coerceIn(0, 0xff),
            )
        }
        // Fewer than two accepted entries returns null so the defaults apply; duplicate entries
        // are kept.
        return colors.takeIf { it.size >= 2 }
    }

    /**
     * Priority is the meikai configuration first, then the jiaxian color mode, else black and
     * white.
     */
    private fun nfcPaletteFor(device: AndroidNfcDevice): List<ProjectionPaletteColor> {
        // The regex scans colorDictionaryJson for "bbb": "value" pairs whose key is three 0/1
        // digits, without a JSON parser; with a repeated key, the later pair wins in associate.
        device.meikaiMifareConfiguration?.let { configuration ->
            val dictionary = Regex("\\\"([01]{3})\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"")
                .findAll(configuration.colorDictionaryJson)
                .associate { match ->
                    val raw = match.groupValues[2].trim()
                    // Accepts "0x"-prefixed hex or decimal; anything unparsable becomes 0.
                    val hardwareCode = when {
                        raw.startsWith("0x", ignoreCase = true) -> raw.drop(2).toIntOrNull(16)
                        else -> raw.toIntOrNull()
                    } ?: 0
                    match.groupValues[1] to hardwareCode
                }
            // take keeps the first colorCount base colors, at most seven, so a count of 3 gives
            // black, white and red; a negative count makes take throw.
            val fallback = listOf(
                "000" to ProjectionPaletteColor(0, 0, 0, 0x00),
                "001" to ProjectionPaletteColor(255, 255, 255, 0x01),
                "010" to ProjectionPaletteColor(220, 30, 20, 0x02),
                "011" to ProjectionPaletteColor(220, 190, 0, 0x03),
                "100" to ProjectionPaletteColor(0, 140, 60, 0x04),
                "101" to ProjectionPaletteColor(0, 60, 160, 0x05),
                "110" to ProjectionPaletteColor(220, 100, 0, 0x06),
            ).take(configuration.colorCount)
            // Each kept color keeps its RGB but takes the dictionary's code for its bit string, so
            // "010": "0x04" changes red's code from 0x02 to 0x04; keys missing from the dictionary
            // keep the default code.
            return fallback.map { (bits, base) ->
                ProjectionPaletteColor(
                    base.r,
                    base.g,
                    base.b,
                    dictionary[bits] ?: base.value,
                )
            }
        }
        // A null configuration or a null mode falls through to black and white.
        device.jiaxianConfiguration?.colorMode?.let { mode ->
            return when (mode) {
                JiaxianColorMode.BLACK_WHITE -> listOf(
                    ProjectionPaletteColor(0, 0, 0, 0x00),
                    ProjectionPaletteColor(255, 255, 255, 0x01),
                )
                JiaxianColorMode.BLACK_WHITE_RED -> listOf(
                    ProjectionPaletteColor(0, 0, 0, 0x00),
                    ProjectionPaletteColor(255, 255, 255, 0x01),
                    ProjectionPaletteColor(220, 30, 20, 0x02),
                )
                JiaxianColorMode.BLACK_WHITE_RED_YELLOW -> listOf(
                    ProjectionPaletteColor(0, 0, 0, 0x00),
                    ProjectionPaletteColor(255, 255, 255, 0x01),
                    ProjectionPaletteColor(220, 190, 0, 0x02),
                    ProjectionPaletteColor(220, 30, 20, 0x03),
                )
            }
        }
        return blackWhitePalette
    }

    /**
     * Packs one bit per pixel, first pixel in the most significant bit, setting the bit when the
     * code's low bit is 1. Example: 10 codes give 2 bytes, a set code at index 9 sets 0x40 in byte
     * 1, and unused trailing bits stay 0.
     */
    private fun encodeBinaryCodes(pixelCodes: ByteArray): ByteArray {
        val output = ByteArray((pixelCodes.size + 7) / 8)
        var bitIndex = 0
        pixelCodes.forEach { code ->
            if ((code.toInt() and 0x01) != 0) {
                val byteIndex = bitIndex / 8
                output[byteIndex] = (output[byteIndex].toInt() or (1 shl (7 - bitIndex % 8))).toByte()
            }
            bitIndex += 1
        }
        return output
    }

    /**
     * Packs two bits per pixel, four pixels per byte, first pixel in the top bits; codes are
     * masked to their low two bits, so 0x04 packs as 0. Example: codes [3,1,0,2,1] give 0xD2 then
     * 0x40.
     */
    private fun encodeFourColorCodes(pixelCodes: ByteArray): ByteArray {
        val output = ByteArray((pixelCodes.size + 3) / 4)
        pixelCodes.forEachIndexed { index, value ->
            val byteIndex = index / 4
            val shift = 6 - (index % 4) * 2
            output[byteIndex] = (output[byteIndex].toInt() or ((value.toInt() and 0x03) shl shift)).toByte()
        }
        return output
    }
}
