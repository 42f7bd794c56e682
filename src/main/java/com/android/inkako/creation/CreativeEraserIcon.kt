package com.android.inkako.creation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Eraser glyph for the tool bar: a block tilted 45° with a band across its tip, resting on a base
 * line. It is drawn in black strokes so the Icon tint recolours it; built once per composition.
 */
@Composable
internal fun CreativeEraserIcon(): ImageVector = remember {
    ImageVector.Builder(
        name = "CreativeEraser",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // Body outline, a rectangle rotated 45°.
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            moveTo(13.5f, 3.3f)
            lineTo(20.7f, 10.5f)
            lineTo(11.2f, 20f)
            lineTo(4f, 12.8f)
            close()
        }
        // Band that separates the rubber tip from the sleeve.
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
        ) {
            moveTo(9.2f, 7.6f)
            lineTo(16.4f, 14.8f)
        }
        // Base line the eraser rests on.
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
        ) {
            moveTo(11.2f, 20f)
            lineTo(20f, 20f)
        }
    }.build()
}
