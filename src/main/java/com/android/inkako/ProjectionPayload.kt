package com.android.inkako

import android.graphics.Bitmap
import com.android.inkako.nfc.JiaxianBitmapEncoder
import com.android.inkako.nfc.JiaxianNfcConfiguration
import com.android.inkako.nfc.JiaxianNfcProtocol
import com.android.inkako.nfc.JiaxianTransferPlan
import com.android.inkako.nfc.MeikaiMifareBitmapEncoder
import com.android.inkako.nfc.MeikaiMifareConfiguration
import com.android.inkako.nfc.MeikaiMifareImageEncoder
import com.android.inkako.nfc.MeikaiMifareTransferPlan
import com.android.inkako.nfc.MeikaiMifareTransferPlanBuilder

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
