package com.android.inkako

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.android.inkako.nfc.JiaxianBitmapEncoder
import com.android.inkako.nfc.JiaxianNfcConfiguration
import com.android.inkako.nfc.JiaxianNfcProtocol
import com.android.inkako.nfc.JiaxianTransferPlan
import com.android.inkako.nfc.MeikaiMifareBitmapEncoder
import com.android.inkako.nfc.MeikaiMifareConfiguration
import com.android.inkako.nfc.MeikaiMifareImageEncoder
import com.android.inkako.nfc.MeikaiMifareTransferPlan
import com.android.inkako.nfc.MeikaiMifareTransferPlanBuilder
import kotlin.math.max

/**
 * Each factory here fills either apduCommands or one transfer plan, never both.
 */
internal data class ProjectionPayload(
    val bytes: ByteArray,
    val apduCommands: List<ByteArray>,
    val meikaiMifarePlan: MeikaiMifareTransferPlan? = null,
    val jiaxianPlan: JiaxianTransferPlan? = null,
) {
    val byteCount: Int get() = bytes.size

    companion object {
        /**
         * With no device configuration, the bitmap is normalized, dithered to monochrome and sent
         * as direct APDU commands.
         */
        fun fromBitmap(source: Bitmap?): ProjectionPayload {
            val bytes = source.normalizeBitmap().encodeMonochromeDithered()
            return ProjectionPayload(bytes = bytes, apduCommands = buildDirectApduCommands(bytes))
        }

        fun fromBitmap(
            source: Bitmap?,
            configuration: MeikaiMifareConfiguration,
        ): ProjectionPayload {
            val bytes = MeikaiMifareBitmapEncoder.encode(source, configuration)
            return ProjectionPayload(
                bytes = bytes,
                apduCommands = emptyList(),
                meikaiMifarePlan = MeikaiMifareTransferPlanBuilder.build(bytes, configuration),
            )
        }

        fun fromBitmap(
            source: Bitmap?,
            configuration: JiaxianNfcConfiguration,
        ): ProjectionPayload {
            val bytes = JiaxianBitmapEncoder.quantize(source, configuration)
            return ProjectionPayload(
                bytes = bytes,
                apduCommands = emptyList(),
                jiaxianPlan = JiaxianNfcProtocol.buildTransferPlan(bytes, configuration),
            )
        }

        /**
         * Order matters: a Meikai configuration wins over Jiaxian, and Jiaxian is used only when
         * it needs no user selection. Otherwise the codes are bit-packed.
         */
        fun fromPreparedPixels(pixelCodes: ByteArray, device: AndroidNfcDevice): ProjectionPayload {
            device.meikaiMifareConfiguration?.let { configuration ->
                val bytes = requireNotNull(MeikaiMifareImageEncoder.encode(pixelCodes, configuration)) { "NFC图像编码失败" }
                return ProjectionPayload(
                    bytes = bytes,
                    apduCommands = emptyList(),
                    meikaiMifarePlan = MeikaiMifareTransferPlanBuilder.build(bytes, configuration),
                )
            }
            device.jiaxianConfiguration?.takeUnless { it.requiresUserSelection }?.let { configuration ->
                return ProjectionPayload(
                    bytes = pixelCodes.copyOf(),
                    apduCommands = emptyList(),
                    jiaxianPlan = JiaxianNfcProtocol.buildTransferPlan(pixelCodes, configuration),
                )
            }
            // Pack one bit per pixel, MSB first; a set bit marks a zero pixel code.
            val bytes = ByteArray((pixelCodes.size + 7) / 8)
            pixelCodes.forEachIndexed { index, code ->
                if (code.toInt().and(0xFF) == 0) {
                    // Example: index 10 sets bit 5 of byte 1 (0x20), and ten pixels need (10 + 7)
                    // / 8 = 2 bytes.
                    bytes[index / 8] = (bytes[index / 8].toInt() or (1 shl (7 - index % 8))).toByte()
                }
            }
            // Empty pixelCodes give zero bytes. Unused low bits of the last byte stay clear.
            return ProjectionPayload(bytes, buildDirectApduCommands(bytes))
        }
    }
}

// Screen size of the direct path, the same default the store gives an NFC device without one.
private const val DIRECT_SCREEN_WIDTH = 250
private const val DIRECT_SCREEN_HEIGHT = 128

// Image bytes carried by one direct data APDU, as in the Jiaxian image packets.
private const val DIRECT_APDU_PAYLOAD_LENGTH = 250

/**
 * Scales the source to cover the direct screen, centred on white and cropping any overflow. With
 * no source the screen stays white.
 */
private fun Bitmap?.normalizeBitmap(): Bitmap {
    val output = Bitmap.createBitmap(DIRECT_SCREEN_WIDTH, DIRECT_SCREEN_HEIGHT, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    canvas.drawColor(Color.WHITE)
    val source = this ?: return output
    val scale = max(DIRECT_SCREEN_WIDTH.toFloat() / source.width, DIRECT_SCREEN_HEIGHT.toFloat() / source.height)
    val scaledWidth = source.width * scale
    val scaledHeight = source.height * scale
    val left = (DIRECT_SCREEN_WIDTH - scaledWidth) / 2f
    val top = (DIRECT_SCREEN_HEIGHT - scaledHeight) / 2f
    canvas.drawBitmap(source, null, RectF(left, top, left + scaledWidth, top + scaledHeight), Paint(Paint.FILTER_BITMAP_FLAG))
    return output
}

/**
 * Floyd-Steinberg on luma (alpha blended over white), one bit per pixel, row-major, MSB first. As
 * in fromPreparedPixels, a set bit marks a black pixel.
 */
private fun Bitmap.encodeMonochromeDithered(): ByteArray {
    val luma = DoubleArray(width * height)
    for (y in 0 until height) {
        for (x in 0 until width) {
            val pixel = getPixel(x, y)
            val alpha = Color.alpha(pixel) / 255.0
            val gray = Color.red(pixel) * 0.299 + Color.green(pixel) * 0.587 + Color.blue(pixel) * 0.114
            luma[y * width + x] = gray * alpha + 255.0 * (1 - alpha)
        }
    }
    val output = ByteArray((width * height + 7) / 8)
    for (y in 0 until height) {
        for (x in 0 until width) {
            val index = y * width + x
            val black = luma[index] < 128.0
            if (black) {
                output[index / 8] = (output[index / 8].toInt() or (1 shl (7 - index % 8))).toByte()
            }
            val error = luma[index] - if (black) 0.0 else 255.0
            if (x + 1 < width) luma[index + 1] += error * 7.0 / 16.0
            if (y + 1 < height) {
                if (x > 0) luma[index + width - 1] += error * 3.0 / 16.0
                luma[index + width] += error * 5.0 / 16.0
                if (x + 1 < width) luma[index + width + 1] += error * 1.0 / 16.0
            }
        }
    }
    return output
}

/**
 * Splits the image bytes into data APDUs F0 D2 00 <packet index> <length> <data>, sent between the
 * PIN preflight and the refresh command. The packet index is one byte, so at most 256 packets fit.
 */
private fun buildDirectApduCommands(bytes: ByteArray): List<ByteArray> {
    val packetCount = (bytes.size + DIRECT_APDU_PAYLOAD_LENGTH - 1) / DIRECT_APDU_PAYLOAD_LENGTH
    require(packetCount <= 0x100) { "NFC图像分包数量过多（$packetCount）" }
    return List(packetCount) { index ->
        val start = index * DIRECT_APDU_PAYLOAD_LENGTH
        val end = minOf(start + DIRECT_APDU_PAYLOAD_LENGTH, bytes.size)
        byteArrayOf(0xf0.toByte(), 0xd2.toByte(), 0x00, index.toByte(), (end - start).toByte()) +
            bytes.copyOfRange(start, end)
    }
}
