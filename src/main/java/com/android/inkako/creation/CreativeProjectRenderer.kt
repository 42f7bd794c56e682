/*
 * Turns a project record into a bitmap by allocating a white canvas of the project's canvas size
 * and drawing the blocks in list order, so later blocks paint over earlier ones. Each block kind
 * goes to its own drawer. Each drawer rotates about the block centre, clips to the block box and
 * draws in block-local units, then restores the canvas for the next block. Image assets and
 * typefaces come from the store. The preview reuses the full render and then scales it down.
 */
package com.android.inkako.creation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

class CreativeProjectRenderer internal constructor(private val store: CreativeProjectStore) {
    /**
     * A thumbnail for project cards: the full render scaled down to at most 512 px on its longer
     * side, so a grid of cards does not keep full-size canvases in memory.
     */
    fun renderPreview(project: CreativeProjectRecord): ImageBitmap =
        render(project).scaledToMaxSide(512).asImageBitmap()

    fun render(project: CreativeProjectRecord): Bitmap {
        val bitmap = Bitmap.createBitmap(project.canvasWidth, project.canvasHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (block in project.blocks) {
            drawBlock(canvas, project, block)
        }
        return bitmap
    }

    /**
     * Draws one block in canvas units; the editor's block views draw with it, so the editor shows
     * what the render gives.
     */
    internal fun drawBlock(canvas: Canvas, project: CreativeProjectRecord, block: CreativeProjectBlock) {
        // Kinds other than image, text and brush draw nothing and are not reported.
        when (block.kind) {
            "image" -> drawImageBlock(canvas, project, block)
            "text" -> drawTextBlock(canvas, block)
            "brush" -> drawBrushBlock(canvas, block)
        }
    }

    private fun drawImageBlock(
        canvas: Canvas,
        project: CreativeProjectRecord,
        block: CreativeProjectBlock,
    ) {
        // When the store returns no bitmap, the block is skipped and the rest of the render
        // continues.
        val source = store.loadAssetBitmap(project.id, block) ?: return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
            colorFilter = imageColorFilter(block)
        }
        val destination = RectF(0f, 0f, block.width.toFloat(), block.height.toFloat())
        val sourceRect = sourceRectForCreativeImage(source, block)
        // With a crop set, the source area is placed with aspectFillRect, and otherwise with
        // aspectFitRect. The clip below trims anything that lands outside the block box.
        val drawRect = if (block.normalizedImageCrop() != null) {
            aspectFillRect(sourceRect.width().toFloat(), sourceRect.height().toFloat(), destination)
        } else {
            aspectFitRect(sourceRect.width().toFloat(), sourceRect.height().toFloat(), destination)
        }
        canvas.save()
        // The order matters. Moving to the block centre, rotating and flipping there, then
        // shifting back by half the size makes (0,0) the block's top-left while rotation and flips
        // pivot on the centre. Integer halving means a width of 101 shifts by 50.
        canvas.translate((block.x + block.width / 2).toFloat(), (block.y + block.height / 2).toFloat())
        canvas.rotate(block.rotation.toFloat())
        canvas.scale(
            if (block.imageFlipHorizontal) -1f else 1f,
            if (block.imageFlipVertical) -1f else 1f,
        )
        canvas.translate((-block.width / 2).toFloat(), (-block.height / 2).toFloat())
        // Clipping after the transforms clips to the rotated and flipped block box, not to an
        // axis-aligned canvas rectangle.
        canvas.clipRect(destination)
        canvas.drawBitmap(source, sourceRect, drawRect, paint)
        // Restoring drops this block's transform and clip, so the next block starts again from
        // plain canvas coordinates.
        canvas.restore()
    }

    private fun drawTextBlock(canvas: Canvas, block: CreativeProjectBlock) {
        val text = renderableCreativeTextContent(block.text)
        if (text.isEmpty()) return
        val typeface = store.resolveTextTypeface(block)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
            // A missing color uses #111111, and an unparseable one falls back to the same dark
            // grey through parseHexColor.
            color = parseHexColor(block.textColorHex ?: "#111111")
            textSize = CreativeTextLayout.displayFontSize(block, typeface).toFloat()
            this.typeface = typeface
            // A negative skew slants glyphs rightwards as a synthetic italic.
            textSkewX = if (block.isItalic) -0.18f else 0f
            isStrikeThruText = block.hasLine
            textAlign = when (block.align) {
                "left" -> Paint.Align.LEFT
                "right" -> Paint.Align.RIGHT
                else -> Paint.Align.CENTER
            }
        }
        // CRLF and lone CR are normalised to LF before splitting, so each break counts once. Blank
        // lines still take a line slot.
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        val metrics = paint.fontMetrics
        // Ascent is negative, so for example an ascent of -20 and a descent of 5 give 25 units per
        // line.
        val lineHeight = metrics.descent - metrics.ascent
        // Later lines sit lineHeight apart below this baseline, so the number of lines decides
        // where the first one starts.
        val firstBaseline = CreativeTextLayout.verticallyCenteredFirstBaseline(
            block.height.toFloat(),
            metrics.ascent,
            metrics.descent,
            lines.size,
        )
        // The anchor matches textAlign: left and right alignment keep a 4-unit inset from the box
        // edge, and centred alignment uses the middle of the box.
        val anchorX = when (block.align) {
            "left" -> 4f
            "right" -> block.width.toFloat() - 4f
            else -> block.width.toFloat() / 2f
        }
        canvas.save()
        canvas.translate((block.x + block.width / 2).toFloat(), (block.y + block.height / 2).toFloat())
        canvas.rotate(block.rotation.toFloat())
        canvas.translate((-block.width / 2).toFloat(), (-block.height / 2).toFloat())
        canvas.clipRect(0f, 0f, block.width.toFloat(), block.height.toFloat())
        lines.forEachIndexed { index, line ->
            canvas.drawText(line, anchorX, firstBaseline + index * lineHeight, paint)
        }
        canvas.restore()
    }

    private fun drawBrushBlock(canvas: Canvas, block: CreativeProjectBlock) {
        // An empty stroke list returns before any save, so no save/restore pair is left
        // unbalanced.
        if (block.brushStrokes.isEmpty()) return
        canvas.save()
        canvas.translate((block.x + block.width / 2).toFloat(), (block.y + block.height / 2).toFloat())
        canvas.rotate(block.rotation.toFloat())
        canvas.translate((-block.width / 2).toFloat(), (-block.height / 2).toFloat())
        canvas.clipRect(0f, 0f, block.width.toFloat(), block.height.toFloat())
        drawCreativeBrushStrokes(canvas, block.brushStrokes)
        canvas.restore()
    }

    private fun imageColorFilter(block: CreativeProjectBlock): ColorMatrixColorFilter? {
        val values = creativeImageColorMatrixValues(block) ?: return null
        return ColorMatrixColorFilter(ColorMatrix(values))
    }

    /**
     * When Color.parseColor throws, this falls back to rgb(17, 17, 17), the same colour as the
     * #111111 default.
     */
    private fun parseHexColor(value: String): Int =
        runCatching { Color.parseColor(value) }.getOrDefault(Color.rgb(17, 17, 17))
}
