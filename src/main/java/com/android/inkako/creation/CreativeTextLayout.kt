/*
 * Sizes text blocks for the canvas. naturalSize measures the text with a Paint built from the
 * block's style, then adds padding and minimums; contentScale divides the frame height by that
 * natural height, and displayFontSize applies the result to the font size. applyNaturalFrame
 * rebuilds a frame from the natural size times a scale around the old center, fitted into an inset
 * canvas area.
 */
package com.android.inkako.creation

import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

internal object CreativeTextLayout {
    private const val MIN_SCALE = 0.35
    private const val MAX_SCALE = 12.0
    const val MIN_WIDTH = 42.0
    const val MIN_HEIGHT = 58.0
    const val PADDING = 8.0

    data class TextSize(val width: Double, val height: Double)

    fun adaptiveFontSize(canvasWidth: Int, canvasHeight: Int): Double {
        val shortEdge = minOf(canvasWidth, canvasHeight).coerceAtLeast(1).toDouble()
        /**
         * Takes 16% of the shorter canvas edge and keeps it between 14 and 24, so a 100 px short
         * edge gives 16 and a 300 px one is capped at 24.
         */
        return min(24.0, max(14.0, shortEdge * 0.16))
    }

    fun contentScale(block: CreativeProjectBlock, typeface: Typeface): Double {
        if (block.kind != "text") return 1.0
        val natural = naturalSize(block, typeface)
        // A frame 116 high around text with a natural height of 58 gives scale 2.0; flooring the
        // natural height at 1 avoids dividing by zero.
        return (block.height / max(natural.height, 1.0))
            .coerceIn(MIN_SCALE, MAX_SCALE)
    }

    fun displayFontSize(block: CreativeProjectBlock, typeface: Typeface): Double {
        return max(1.0, block.fontSizePx) * contentScale(block, typeface)
    }

    /**
     * Centers the full line box of all lines inside the frame.
     */
    fun verticallyCenteredFirstBaseline(
        frameHeight: Float,
        ascent: Float,
        descent: Float,
        lineCount: Int,
    ): Float {
        val totalHeight = max(1f, descent - ascent) * lineCount.coerceAtLeast(1)
        // Android ascent is negative, so subtracting it puts the baseline below the top of the
        // centered box; frame 100, ascent -20, descent 5 and two lines give total 50, offset 25
        // and baseline 45.
        return ((max(1f, frameHeight) - totalHeight) / 2f) - ascent
    }

    fun reflowAfterMutation(
        previous: CreativeProjectBlock,
        updated: CreativeProjectBlock,
        canvasWidth: Int,
        canvasHeight: Int,
        previousTypeface: Typeface,
        updatedTypeface: Typeface,
    ): CreativeProjectBlock {
        // Applies the scale the old content had in its frame, so edited text keeps its zoom
        // instead of snapping back to natural size.
        return applyNaturalFrame(
            updated,
            canvasWidth,
            canvasHeight,
            updatedTypeface,
            contentScale(previous, previousTypeface),
        )
    }

    /**
     * Resizes the frame to the scaled natural text size around its center, fitted inside the canvas.
     */
    fun applyNaturalFrame(
        block: CreativeProjectBlock,
        canvasWidth: Int,
        canvasHeight: Int,
        typeface: Typeface,
        scale: Double = 1.0,
    ): CreativeProjectBlock {
        if (block.kind != "text") return block
        val safeScale = scale.coerceIn(MIN_SCALE, MAX_SCALE)
        val natural = naturalSize(block, typeface)
        val centerX = block.x + block.width / 2.0
        val centerY = block.y + block.height / 2.0
        val rawWidth = max(1.0, natural.width * safeScale)
        val rawHeight = max(1.0, natural.height * safeScale)
        val bounds = availableRect(canvasWidth, canvasHeight)
        // Shrinks both sides by one factor when the scaled size exceeds the usable area, which
        // keeps the aspect ratio; it never enlarges.
        val fitScale = minOf(
            1.0,
            bounds.width / rawWidth,
            bounds.height / rawHeight,
        )
        val width = max(1.0, rawWidth * fitScale)
        val height = max(1.0, rawHeight * fitScale)
        // The fitted width is never larger than the area, so the clamp range is valid, and a frame
        // centered near an edge slides back inside.
        val x = (centerX - width / 2.0).coerceIn(bounds.x, bounds.right - width)
        val y = (centerY - height / 2.0).coerceIn(bounds.y, bounds.bottom - height)
        return block.copy(x = x, y = y, width = width, height = height)
    }

    /**
     * Measures the provided text and font style, including the padding.
     */
    fun naturalSize(block: CreativeProjectBlock, typeface: Typeface): TextSize {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = max(1.0, block.fontSizePx).toFloat()
            this.typeface = typeface
            textSkewX = if (block.isItalic) -0.18f else 0f
        }
        val lines = rawLines(block.text)
        // Empty lines are measured as a single space, so they still add a width.
        val longestLine = lines.maxOfOrNull { line ->
            paint.measureText(line.ifEmpty { " " }).toDouble()
        } ?: 1.0
        val metrics = paint.fontMetrics
        val lineHeight = max(1.0, (metrics.descent - metrics.ascent).toDouble())
        return TextSize(
            width = max(MIN_WIDTH, ceil(longestLine + PADDING)),
            height = max(MIN_HEIGHT, ceil(lineHeight * lines.size + PADDING)),
        )
    }

    /**
     * Preserves empty lines, including trailing ones.
     */
    fun rawLines(text: String): List<String> {
        // Carriage-return line feeds are folded first so each becomes one break, then lone
        // carriage returns; split keeps trailing empty strings.
        return displayCreativeTextContent(text)
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .split('\n')
            .ifEmpty { listOf("") }
    }

    private data class TextRect(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
    ) {
        val right: Double get() = x + width
        val bottom: Double get() = y + height
    }

    private fun availableRect(canvasWidth: Int, canvasHeight: Int): TextRect {
        val width = max(1, canvasWidth).toDouble()
        val height = max(1, canvasHeight).toDouble()
        // The inset is 8% of the shorter edge, kept between 6 and 16, then capped so at least one
        // pixel remains; a 200 by 400 canvas yields the area 16, 16, 168, 368.
        val inset = min(16.0, max(6.0, minOf(width, height) * 0.08))
        val clampedX = min(inset, max(0.0, (width - 1.0) / 2.0))
        val clampedY = min(inset, max(0.0, (height - 1.0) / 2.0))
        return TextRect(
            x = clampedX,
            y = clampedY,
            width = max(1.0, width - clampedX * 2.0),
            height = max(1.0, height - clampedY * 2.0),
        )
    }
}
