/*
 * Turns an image block's stored crop and filter settings into drawing inputs: a source rectangle,
 * a cropped bitmap and a colour matrix. It also adjusts an image block's placement within a
 * project record, and it edits pixels with eraser strokes and edge-connected background removal.
 * Each placement helper builds a changed copy of the block and passes it through
 * replaceCreativeBlock. That function leaves a locked block untouched and returns the record
 * unchanged. Crops are normalised fractions of the bitmap, and eraser points are also fractions,
 * scaled to pixels only when drawn.
 */
package com.android.inkako.creation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Returns null when any of the four crop fields is missing, or when the clamped crop covers the
 * whole image, so callers can treat null as "draw the full bitmap".
 */
internal fun CreativeProjectBlock.normalizedImageCrop(): CreativeNormalizedCrop? {
    val x = imageCropX ?: return null
    val y = imageCropY ?: return null
    val width = imageCropWidth ?: return null
    val height = imageCropHeight ?: return null
    return CreativeNormalizedCrop(x, y, width, height)
        .clamped()
        .takeUnless { it.isFullImage }
}

/**
 * Each explicit block value overrides the preset's value, and the result is then clamped to a
 * fixed range whichever source it came from.
 */
internal fun creativeImageFilterValues(block: CreativeProjectBlock): CreativeImageFilterValues {
    val preset = CreativeImageFilterPreset.from(block.imageFilterStyle)
    return CreativeImageFilterValues(
        brightness = (block.imageBrightness ?: preset.brightness).toFloat().coerceIn(-0.35f, 0.35f),
        contrast = (block.imageContrast ?: preset.contrast).toFloat().coerceIn(0.55f, 1.8f),
        saturation = (block.imageSaturation ?: preset.saturation).toFloat().coerceIn(0f, 2f),
        warmth = (block.imageWarmth ?: preset.warmth).toFloat().coerceIn(-0.5f, 0.5f),
    )
}

internal fun creativeImageColorMatrixValues(block: CreativeProjectBlock): FloatArray? {
    val filter = creativeImageFilterValues(block)
    // A null result tells the caller to draw without a colour filter.
    if (filter.isDefault) return null

    // Positive warmth boosts red and cuts blue; negative warmth cuts red slightly and boosts blue
    // more. For example, warmth 0.5 gives red 1.08 and blue 0.94, while -0.5 gives red 0.98 and
    // blue 1.09.
    val warmthMatrix = ColorMatrix(
        floatArrayOf(
            1f + filter.warmth.coerceAtLeast(0f) * 0.16f + filter.warmth.coerceAtMost(0f) * 0.04f,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f - filter.warmth.coerceAtLeast(0f) * 0.12f - filter.warmth.coerceAtMost(0f) * 0.18f,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f,
            0f,
        ),
    )
    val saturationMatrix = ColorMatrix().apply { setSaturation(filter.saturation) }
    // postConcat applies the given matrix after the current one, so the order is warmth, then
    // saturation, then contrast and brightness.
    warmthMatrix.postConcat(saturationMatrix)
    // Contrast pivots on mid-grey 127.5 and brightness adds a shift scaled to 255. With contrast
    // 1.2 and brightness 0.1, the offset is -25.5 + 25.5 = 0.
    val contrastOffset = ((1f - filter.contrast) * 127.5f) + (filter.brightness * 255f)
    warmthMatrix.postConcat(
        ColorMatrix(
            floatArrayOf(
                filter.contrast,
                0f,
                0f,
                0f,
                contrastOffset,
                0f,
                filter.contrast,
                0f,
                0f,
                contrastOffset,
                0f,
                0f,
                filter.contrast,
                0f,
                contrastOffset,
                0f,
                0f,
                0f,
                1f,
                0f,
            ),
        ),
    )
    // Returns a copy of the matrix's 4x5 array rather than the live array.
    return warmthMatrix.array.copyOf()
}

internal fun sourceRectForCreativeImage(bitmap: Bitmap, block: CreativeProjectBlock): Rect {
    // With no usable crop, the whole bitmap is used; the coercion keeps the rectangle at least
    // 1x1.
    val crop = block.normalizedImageCrop()
        ?: return Rect(0, 0, bitmap.width.coerceAtLeast(1), bitmap.height.coerceAtLeast(1))
    val left = (crop.x * bitmap.width).roundToInt().coerceIn(0, bitmap.width - 1)
    val top = (crop.y * bitmap.height).roundToInt().coerceIn(0, bitmap.height - 1)
    // Clamping right and bottom against left+1 and top+1 keeps the rectangle at least one pixel in
    // each direction. For a 1000-px-wide bitmap with x 0.25 and width 0.5, the rectangle spans 250
    // to 750.
    val right = ((crop.x + crop.width) * bitmap.width).roundToInt().coerceIn(left + 1, bitmap.width)
    val bottom =
        ((crop.y + crop.height) * bitmap.height).roundToInt().coerceIn(top + 1, bitmap.height)
    return Rect(left, top, right, bottom)
}

internal fun croppedCreativeImageBitmap(bitmap: Bitmap, block: CreativeProjectBlock): Bitmap {
    // Without a crop, the same bitmap instance is returned, not a copy.
    if (block.normalizedImageCrop() == null) return bitmap

    val source = sourceRectForCreativeImage(bitmap, block)
    return Bitmap.createBitmap(bitmap, source.left, source.top, source.width(), source.height())
}

internal fun aspectFitRect(sourceWidth: Float, sourceHeight: Float, bounds: RectF): RectF {
    // Any non-positive size returns a copy of bounds instead of dividing by zero.
    if (sourceWidth <= 0f || sourceHeight <= 0f || bounds.width() <= 0f || bounds.height() <= 0f) {
        return RectF(bounds)
    }
    // The smaller scale makes the whole source fit. A 200x100 source in 100x100 bounds becomes
    // 100x50, centred with 25 px above and below.
    val scale = min(bounds.width() / sourceWidth, bounds.height() / sourceHeight)
    val width = sourceWidth * scale
    val height = sourceHeight * scale
    return RectF(
        bounds.centerX() - width / 2f,
        bounds.centerY() - height / 2f,
        bounds.centerX() + width / 2f,
        bounds.centerY() + height / 2f,
    )
}

internal fun aspectFillRect(sourceWidth: Float, sourceHeight: Float, bounds: RectF): RectF {
    if (sourceWidth <= 0f || sourceHeight <= 0f || bounds.width() <= 0f || bounds.height() <= 0f) {
        return RectF(bounds)
    }
    // The larger scale covers the bounds and overflows them. The same 200x100 source becomes
    // 200x100 and sticks out 50 px on the left and right.
    val scale = max(bounds.width() / sourceWidth, bounds.height() / sourceHeight)
    val width = sourceWidth * scale
    val height = sourceHeight * scale
    return RectF(
        bounds.centerX() - width / 2f,
        bounds.centerY() - height / 2f,
        bounds.centerX() + width / 2f,
        bounds.centerY() + height / 2f,
    )
}

/**
 * Stretches the block to the full canvas without keeping the image's aspect ratio.
 */
internal fun CreativeProjectRecord.fitImageBlockToCanvas(block: CreativeProjectBlock): CreativeProjectRecord =
    replaceCreativeBlock(
        block.copy(
            x = 0.0,
            y = 0.0,
            width = canvasWidth.toDouble(),
            height = canvasHeight.toDouble(),
        ),
    )

/**
 * Keeps the block's size and centres it. A block larger than the canvas gets a negative x or y.
 */
internal fun CreativeProjectRecord.centerImageBlock(block: CreativeProjectBlock): CreativeProjectRecord =
    replaceCreativeBlock(
        block.copy(
            x = (canvasWidth - block.width) / 2.0,
            y = (canvasHeight - block.height) / 2.0,
        ),
    )

internal fun CreativeProjectRecord.resetImageBlock(block: CreativeProjectBlock): CreativeProjectRecord {
    // Width and height are capped separately, at 74% and 52% of the canvas, with a 24-unit
    // minimum. On a 1000x1000 canvas, a 900x900 block becomes 740x520.
    val width = min(block.width, canvasWidth * 0.74).coerceAtLeast(24.0)
    val height = min(block.height, canvasHeight * 0.52).coerceAtLeast(24.0)
    return replaceCreativeBlock(
        block.copy(
            x = (canvasWidth - width) / 2.0,
            y = (canvasHeight - height) / 2.0,
            width = width,
            height = height,
            rotation = 0.0,
        ),
    )
}

internal fun CreativeProjectRecord.applyImageCrop(
    block: CreativeProjectBlock,
    bitmap: Bitmap,
    crop: CreativeNormalizedCrop?,
): CreativeProjectRecord {
    // A null crop, or one that clamps to the full image, clears all four crop fields below.
    val safeCrop = crop?.clamped()?.takeUnless { it.isFullImage }
    val centerX = block.x + block.width / 2.0
    val centerY = block.y + block.height / 2.0
    val cropWidth = safeCrop?.width ?: 1.0
    val cropHeight = safeCrop?.height ?: 1.0
    // Gives the aspect ratio of the visible pixel region. An 800x600 bitmap with crop width 0.5
    // gives 400/600, about 0.667.
    val sourceAspect = (bitmap.width * cropWidth) / (bitmap.height * cropHeight)
    val width = block.width.coerceAtLeast(24.0)
    // Keeps the block's width and centre and derives the height from that aspect. With a width of
    // 300 and aspect 0.667, the height is 450. Aspect is floored at 0.001 before dividing.
    val height = (width / sourceAspect.coerceAtLeast(0.001)).coerceAtLeast(24.0)
    return replaceCreativeBlock(
        block.copy(
            x = centerX - width / 2.0,
            y = centerY - height / 2.0,
            width = width,
            height = height,
            imageCropX = safeCrop?.x,
            imageCropY = safeCrop?.y,
            imageCropWidth = safeCrop?.width,
            imageCropHeight = safeCrop?.height,
        ),
    )
}

internal fun CreativeProjectRecord.replaceCreativeBlock(block: CreativeProjectBlock): CreativeProjectRecord {
    val currentBlock = blocks.firstOrNull { it.id == block.id }
    // A locked block makes the whole call return the record unchanged.
    if (currentBlock?.isLocked == true) return this

    // Every block whose id matches is replaced. An unknown id leaves the list's contents as they
    // were.
    val nextBlocks = blocks.map { candidate ->
        if (candidate.id == block.id) block else candidate
    }
    return copy(blocks = nextBlocks)
}

internal fun eraseCreativeImage(bitmap: Bitmap, strokes: List<CreativeEraserStroke>): Bitmap {
    // Draws into a new ARGB_8888 bitmap so the source is never modified and the result can hold
    // transparency.
    val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    result.density = bitmap.density
    result.setHasAlpha(true)
    val canvas = Canvas(result)
    canvas.drawBitmap(bitmap, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    // With no strokes, the result is a plain copy.
    if (strokes.isEmpty()) return result

    // Stroke sizes are relative to the shorter side, so erasing looks the same at any resolution.
    val baseSize = min(result.width, result.height).toFloat().coerceAtLeast(1f)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.TRANSPARENT
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        // CLEAR mode sets covered pixels to fully transparent regardless of the paint colour.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    strokes.forEach { stroke ->
        val points = stroke.points
        if (points.isEmpty()) return@forEach
        paint.strokeWidth =
            (baseSize * stroke.normalizedDiameter.coerceIn(0.01f, 0.5f)).coerceAtLeast(1f)
        // A single point has no segment to draw, so it is stamped as a filled circle. The style is
        // then switched back to STROKE for the next strokes.
        if (points.size == 1) {
            val point = points.first()
            paint.style = Paint.Style.FILL
            canvas.drawCircle(point.x * result.width, point.y * result.height, paint.strokeWidth / 2f, paint)
            paint.style = Paint.Style.STROKE
            return@forEach
        }

        // Consecutive points are joined by separate segments, and the round caps make the joints
        // seamless.
        for (index in 1 until points.size) {
            val start = points[index - 1]
            val end = points[index]
            canvas.drawLine(
                start.x * result.width,
                start.y * result.height,
                end.x * result.width,
                end.y * result.height,
                paint,
            )
        }
    }

    paint.xfermode = null
    return result
}

// Flood-fills inward from the image edges and makes every reached pixel that is close to a corner colour transparent.
internal fun removeCreativeImageBackground(bitmap: Bitmap, tolerance: Int = 48): Bitmap {
    val width = bitmap.width
    val height = bitmap.height
    // Images smaller than 2x2 are returned as an unchanged mutable copy.
    if (width < 2 || height < 2) return bitmap.copy(Bitmap.Config.ARGB_8888, true)

    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    // Top-left, top-right, bottom-left and bottom-right pixels serve as the reference background
    // colours.
    val cornerColors = intArrayOf(
        pixels[0],
        pixels[width - 1],
        pixels[(height - 1) * width],
        pixels[pixels.lastIndex],
    )
    val visited = BooleanArray(pixels.size)
    // The visited check admits each pixel at most once, so a queue of pixel-count length cannot
    // overflow.
    val queue = IntArray(pixels.size)
    var queueEnd = 0
    val threshold = tolerance.coerceIn(8, 128)
    // Multiplying by 3 allows a uniform difference of up to threshold on each channel. The default
    // 48 gives 6912. Alpha is not compared.
    val squaredThreshold = threshold * threshold * 3

    fun colorDistanceSquared(left: Int, right: Int): Int {
        val redDelta = Color.red(left) - Color.red(right)
        val greenDelta = Color.green(left) - Color.green(right)
        val blueDelta = Color.blue(left) - Color.blue(right)
        return redDelta * redDelta + greenDelta * greenDelta + blueDelta * blueDelta
    }

    fun isBackgroundCandidate(color: Int): Boolean =
        cornerColors.any { corner -> colorDistanceSquared(color, corner) <= squaredThreshold }

    fun enqueue(index: Int) {
        if (visited[index] || !isBackgroundCandidate(pixels[index])) return
        visited[index] = true
        queue[queueEnd++] = index
    }

    // Seeds the fill from all four borders. Corner pixels are offered twice, but the visited flag
    // admits them once.
    for (x in 0 until width) {
        enqueue(x)
        enqueue((height - 1) * width + x)
    }
    for (y in 0 until height) {
        enqueue(y * width)
        enqueue(y * width + width - 1)
    }

    var queueIndex = 0
    // Breadth-first fill through the four direct neighbours, only into pixels that match a corner
    // colour. Matching regions enclosed by other colours are therefore kept.
    while (queueIndex < queueEnd) {
        val index = queue[queueIndex++]
        val x = index % width
        val y = index / width
        if (x > 0) enqueue(index - 1)
        if (x + 1 < width) enqueue(index + 1)
        if (y > 0) enqueue(index - width)
        if (y + 1 < height) enqueue(index + width)
    }

    for (index in pixels.indices) {
        if (visited[index]) {
            // Zeroes only the alpha byte, so the RGB values survive in the now transparent pixels.
            pixels[index] = pixels[index] and 0x00FF_FFFF
        }
    }

    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
