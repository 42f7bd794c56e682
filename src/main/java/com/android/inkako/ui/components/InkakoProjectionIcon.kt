/*
 * Draws an icon on a Compose Canvas: a rounded rectangle outline left open along its bottom edge,
 * and a filled triangle that rises into that gap. Both shapes are set on a 1024x1024 design grid.
 * They are scaled into the largest square that fits the canvas, centred on its longer axis, and
 * drawn in the one given color.
 */
package com.android.inkako.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

@Composable
fun InkakoProjectionIcon(
    color: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        // The square's side is the shorter canvas side, so the icon keeps its shape. For a 200x100
        // canvas, drawingSize is 100, scale is about 0.0977, left is 50 and top is 0. A zero-sized
        // canvas draws nothing.
        val drawingSize = minOf(size.width, size.height)
        if (drawingSize <= 0f) return@Canvas

        val scale = drawingSize / 1024f
        val left = (size.width - drawingSize) / 2f
        val top = (size.height - drawingSize) / 2f

        // Maps a point on the 1024x1024 design grid into the centered square.
        fun point(x: Float, y: Float): Offset = Offset(left + x * scale, top + y * scale)

        // Starts at x 323.584 on the bottom edge and runs clockwise through four quadratic corners
        // of 85.333 grid units. It ends at x 700.373, leaving the bottom gap open.
        val frame = Path().apply {
            moveTo(point(323.584f, 768f).x, point(323.584f, 768f).y)
            lineTo(point(213.333f, 768f).x, point(213.333f, 768f).y)
            quadraticBezierTo(
                point(128f, 768f).x, point(128f, 768f).y,
                point(128f, 682.667f).x, point(128f, 682.667f).y
            )
            lineTo(point(128f, 256f).x, point(128f, 256f).y)
            quadraticBezierTo(
                point(128f, 170.667f).x, point(128f, 170.667f).y,
                point(213.333f, 170.667f).x, point(213.333f, 170.667f).y
            )
            lineTo(point(810.667f, 170.667f).x, point(810.667f, 170.667f).y)
            quadraticBezierTo(
                point(896f, 170.667f).x, point(896f, 170.667f).y,
                point(896f, 256f).x, point(896f, 256f).y
            )
            lineTo(point(896f, 682.667f).x, point(896f, 682.667f).y)
            quadraticBezierTo(
                point(896f, 768f).x, point(896f, 768f).y,
                point(810.667f, 768f).x, point(810.667f, 768f).y
            )
            lineTo(point(700.373f, 768f).x, point(700.373f, 768f).y)
        }

        // Butt caps end the open ends flat at the gap edges. The stroke width scales with the
        // icon.
        drawPath(
            path = frame,
            color = color,
            style = Stroke(
                width = 85.333f * scale,
                cap = StrokeCap.Butt,
                join = StrokeJoin.Round
            )
        )

        // Apex at (512, 692) inside the frame, base along y 896, with softened bottom corners.
        val targetArrow = Path().apply {
            moveTo(point(512f, 692f).x, point(512f, 692f).y)
            lineTo(point(700f, 884f).x, point(700f, 884f).y)
            quadraticBezierTo(
                point(704f, 896f).x, point(704f, 896f).y,
                point(674f, 896f).x, point(674f, 896f).y
            )
            lineTo(point(350f, 896f).x, point(350f, 896f).y)
            quadraticBezierTo(
                point(320f, 896f).x, point(320f, 896f).y,
                point(324f, 884f).x, point(324f, 884f).y
            )
            lineTo(point(512f, 692f).x, point(512f, 692f).y)
            close()
        }

        // No style is given, so the triangle is filled, not stroked.
        drawPath(path = targetArrow, color = color)
    }
}
