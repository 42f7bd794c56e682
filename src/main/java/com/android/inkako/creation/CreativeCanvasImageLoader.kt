/*
 * Decodes images from a content URI or a file into bitmaps whose longest edge is capped, and
 * clamps each requested edge to the range 1..2048. Each decode first tries ImageDecoder, which
 * scales during decoding through a target size. Only if that throws does it fall back to
 * BitmapFactory. The fallback reads the bounds, decodes with a power-of-two sample size, rescales
 * exactly with prepare, and then applies the EXIF orientation. It recycles each intermediate
 * bitmap once a new one replaces it.
 */
package com.android.inkako.creation

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import kotlin.math.roundToInt

object CreativeCanvasImageLoader {

    /**
     * Rotation in degrees, applied before a per-axis scale where -1 mirrors that axis; the
     * all-default value means no change, and applyExifOrientation skips the work for it.
     */
    internal data class ExifTransform(
        val rotationDegrees: Float = 0f,
        val scaleX: Float = 1f,
        val scaleY: Float = 1f,
    )

    internal data class TargetSize(val width: Int, val height: Int)

    const val MAX_CANVAS_DECODE_EDGE = 2048
    const val MIN_CANVAS_DECODE_EDGE = 1024

    /**
     * Uses the canvas's larger side, raised to at least 1024 and capped at 2048. For example,
     * 800x600 gives 1024, 1500x900 gives 1500 and 3000x2000 gives 2048.
     */
    fun maximumEdgeForCanvas(canvasWidth: Int, canvasHeight: Int): Int = maxOf(
        MIN_CANVAS_DECODE_EDGE,
        maxOf(canvasWidth, canvasHeight)
    ).coerceAtMost(MAX_CANVAS_DECODE_EDGE)

    /**
     * A null result can only come from the stream fallback, because the ImageDecoder path either
     * returns a bitmap or throws.
     */
    fun decode(context: Context, uri: Uri, maximumEdge: Int = MAX_CANVAS_DECODE_EDGE): Bitmap? {
        val resolver = context.applicationContext.contentResolver
        val targetEdge = maximumEdge.coerceIn(1, MAX_CANVAS_DECODE_EDGE)

        val frameworkDecoded = runCatching {
            val source = ImageDecoder.createSource(resolver, uri)
            decodeSource(source, targetEdge)
        }.getOrNull()
        if (frameworkDecoded != null) return frameworkDecoded

        return decodeSampledStream(resolver, uri, targetEdge)
    }

    fun decode(file: File, maximumEdge: Int): Bitmap? {
        // Returns null for a missing, non-regular or empty file before any decoder runs.
        if (!file.isFile || file.length() <= 0L) return null
        val targetEdge = maximumEdge.coerceIn(1, MAX_CANVAS_DECODE_EDGE)

        val frameworkDecoded = runCatching {
            decodeSource(ImageDecoder.createSource(file), targetEdge)
        }.getOrNull()
        if (frameworkDecoded != null) return frameworkDecoded

        // This bounds-only pass reads the header size without allocating pixels. Nonpositive sizes
        // mean BitmapFactory could not read it as an image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, targetEdge)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val sampled = BitmapFactory.decodeFile(file.absolutePath, decodeOptions) ?: return null
        return prepareFallbackBitmap(sampled, targetEdge, readExifOrientation(file))
    }

    /**
     * Never enlarges. It returns the same instance when no downscale is needed, so callers must
     * compare identity before recycling the input.
     */
    fun prepare(bitmap: Bitmap, maximumEdge: Int): Bitmap {
        val target = calculateTargetSize(bitmap.width, bitmap.height, maximumEdge.coerceIn(1, MAX_CANVAS_DECODE_EDGE))
        if (target.width == bitmap.width && target.height == bitmap.height) return bitmap
        return Bitmap.createScaledBitmap(bitmap, target.width, target.height, true).also { scaled ->
            scaled.density = bitmap.density
            scaled.setHasAlpha(bitmap.hasAlpha())
        }
    }

    /**
     * Scales both sides by one factor so the longer side equals the edge, rounding each side and
     * keeping it at least 1. For example, 4000x3000 at 2048 gives 2048x1536, and 5000x1 gives
     * 2048x1.
     */
    internal fun calculateTargetSize(sourceWidth: Int, sourceHeight: Int, maximumEdge: Int): TargetSize {
        val width = sourceWidth.coerceAtLeast(1)
        val height = sourceHeight.coerceAtLeast(1)
        val requestedEdge = maximumEdge.coerceAtLeast(1)
        val sourceEdge = maxOf(width, height)
        if (sourceEdge <= requestedEdge) return TargetSize(width, height)

        val scale = requestedEdge.toDouble() / sourceEdge.toDouble()
        return TargetSize(
            width = (width * scale).roundToInt().coerceAtLeast(1),
            height = (height * scale).roundToInt().coerceAtLeast(1),
        )
    }

    /**
     * Doubles from 1 until both divided sides fit the edge. For 5000x3000 at 2048, the longer side
     * is 5000 at 1, 2500 at 2 and 1250 at 4, so the result is 4. The sampled bitmap can therefore
     * be well under the edge. The break stops doubling before the value could overflow.
     */
    internal fun calculateInSampleSize(sourceWidth: Int, sourceHeight: Int, maximumEdge: Int): Int {
        val requestedEdge = maximumEdge.coerceAtLeast(1)
        var sampleSize = 1
        while (maxOf(sourceWidth / sampleSize, sourceHeight / sampleSize) > requestedEdge) {
            sampleSize *= 2
            if (sampleSize > Int.MAX_VALUE / 2) break
        }
        return sampleSize
    }

    /**
     * Unknown values and ORIENTATION_NORMAL map to the identity, so they produce no transform.
     */
    internal fun exifTransformForOrientation(orientation: Int): ExifTransform = when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> ExifTransform(scaleX = -1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> ExifTransform(rotationDegrees = 180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> ExifTransform(scaleY = -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> ExifTransform(rotationDegrees = 90f, scaleX = -1f)
        ExifInterface.ORIENTATION_ROTATE_90 -> ExifTransform(rotationDegrees = 90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> ExifTransform(rotationDegrees = -90f, scaleX = -1f)
        ExifInterface.ORIENTATION_ROTATE_270 -> ExifTransform(rotationDegrees = -90f)
        else -> ExifTransform()
    }

    /**
     * Requests a target size only when a downscale is needed, and forces a software allocation
     * instead of a hardware bitmap.
     */
    private fun decodeSource(source: ImageDecoder.Source, maximumEdge: Int): Bitmap {
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val target = calculateTargetSize(info.size.width, info.size.height, maximumEdge)
            if (target.width != info.size.width || target.height != info.size.height) {
                decoder.setTargetSize(target.width, target.height)
            }
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    }

    private fun decodeSampledStream(resolver: ContentResolver, uri: Uri, maximumEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The non-local return makes decode itself return null if opening or reading the stream
        // throws. A null stream leaves the bounds at 0 and is rejected on the next line.
        runCatching {
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        }.onFailure { return null }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Opens the URI again, because the bounds pass consumed and closed the first stream.
        val sampled = runCatching {
            resolver.openInputStream(uri)?.use { input ->
                val options = BitmapFactory.Options().apply {
                    inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, maximumEdge)
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                BitmapFactory.decodeStream(input, null, options)
            }
        }.getOrNull() ?: return null
        // Reads EXIF from a separate stream, and treats any failure there as normal orientation.
        return prepareFallbackBitmap(sampled, maximumEdge, readExifOrientation(resolver, uri))
    }

    /**
     * Recycles a bitmap only after a new one has replaced it, so the returned bitmap is never
     * recycled.
     */
    private fun prepareFallbackBitmap(bitmap: Bitmap, maximumEdge: Int, exifOrientation: Int): Bitmap {
        val prepared = prepare(bitmap, maximumEdge)
        if (prepared !== bitmap) bitmap.recycle()
        val oriented = applyExifOrientation(prepared, exifOrientation)
        if (oriented !== prepared) prepared.recycle()
        return oriented
    }

    private fun applyExifOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
        val transform = exifTransformForOrientation(orientation)
        if (transform == ExifTransform()) return bitmap

        // Rotates first, then mirrors in the rotated frame. createBitmap applies this matrix and
        // swaps width and height for 90 degree turns.
        val matrix = Matrix().apply {
            setRotate(transform.rotationDegrees)
            postScale(transform.scaleX, transform.scaleY)
        }
        // Copies the density and the alpha flag so the result matches the source.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also { transformed ->
            transformed.density = bitmap.density
            transformed.setHasAlpha(bitmap.hasAlpha())
        }
    }

    /**
     * Falls back to normal orientation if the file's EXIF data cannot be read.
     */
    private fun readExifOrientation(file: File): Int {
        return runCatching {
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    }

    private fun readExifOrientation(resolver: ContentResolver, uri: Uri): Int {
        return runCatching {
            resolver.openInputStream(uri)?.use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }
        }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
    }
}
