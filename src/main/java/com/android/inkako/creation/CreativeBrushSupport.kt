/*
 * Turns a pen or touch gesture into brush strokes in a fixed coordinate space, draws strokes onto
 * Android canvases, and converts them to and from JSON. During a gesture,
 * CreativeBrushInputSurface maps pointer pixels into coordinate units and fills gaps with
 * appendCreativeBrushSample. It smooths only the newly added raw points into a live preview,
 * publishing it at most once per frame interval. When the pointer lifts, it hands the raw points
 * to the settings' stroke builder. The live preview and CreativeBrushLayer both render through
 * drawCreativeBrushStrokes, which chooses between one path and a per-segment offscreen layer from
 * the stroke's pressure flags, using width and opacity helpers shared with the layer-bounds code.
 */
package com.android.inkako.creation

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimum gap, in uptime milliseconds, between live-preview publishes while the pointer is still
 * down; a released pointer publishes regardless of this gap.
 */
private const val CREATIVE_BRUSH_PREVIEW_FRAME_MILLIS = 16L

/**
 * Exponential smoothing: each output point moves from the previous smoothed point toward the next
 * raw point by blendRatio, and x, y and pressure are treated alike. Lists of two or fewer points,
 * and amounts at or below 0.01, come back unchanged. Example: amount 0.5 gives blendRatio 1 - 0.41
 * = 0.59, so a smoothed x of 0 followed by a raw x of 10 yields 5.9.
 */
fun smoothCreativeBrushPoints(
    points: List<CreativeBrushPoint>,
    amount: Double
): List<CreativeBrushPoint> {
    if (points.size <= 2) return points

    // The 0.92 cap keeps blendRatio at least 1 - 0.92 * 0.82 = 0.2456, so smoothed points always
    // keep moving toward the raw input.
    val factor = amount.coerceIn(0.0, 0.92)
    if (factor <= 0.01) return points

    val blendRatio = 1 - factor * 0.82
    val smoothedPoints = ArrayList<CreativeBrushPoint>(points.size)
    smoothedPoints += points.first()

    points.drop(1).forEach { point ->
        val previous = smoothedPoints.last()
        smoothedPoints += CreativeBrushPoint(
            x = previous.x + (point.x - previous.x) * blendRatio,
            y = previous.y + (point.y - previous.y) * blendRatio,
            pressure = previous.pressure + (point.pressure - previous.pressure) * blendRatio
        )
    }
    // The last point is put back to the raw end so the stroke finishes exactly where the input
    // ended instead of lagging behind it.
    smoothedPoints[smoothedPoints.lastIndex] = points.last()
    return smoothedPoints
}

/**
 * Adds a sample to the list and returns whether anything was added. The first sample is always
 * kept. A sample closer than minimumDistance to the last point is dropped. Longer jumps are split
 * into equal steps no longer than maximumDistance, with pressure interpolated along them. Example:
 * last point (0,0), sample (3,4), maximum 1.5: distance 5, ceil(3.33) = 4 steps, adding (0.75,1),
 * (1.5,2), (2.25,3) and (3,4).
 */
fun appendCreativeBrushSample(
    points: MutableList<CreativeBrushPoint>,
    sample: CreativeBrushPoint,
    minimumDistance: Double,
    maximumDistance: Double
): Boolean {
    val previous = points.lastOrNull()
    if (previous == null) {
        points += sample
        return true
    }

    val distance = hypot(sample.x - previous.x, sample.y - previous.y)
    if (distance < minimumDistance.coerceAtLeast(0.0)) return false

    // The step length is never shorter than minimumDistance or 0.001, so the division below is
    // never by zero and a too-small maximum cannot produce a huge step count.
    val segmentEnd = maximumDistance.coerceAtLeast(minimumDistance).coerceAtLeast(0.001)
    val segmentCount = ceil(distance / segmentEnd).toInt().coerceAtLeast(1)
    repeat(segmentCount) { segmentIndex ->
        val progress = (segmentIndex + 1).toDouble() / segmentCount
        points += CreativeBrushPoint(
            x = previous.x + (sample.x - previous.x) * progress,
            y = previous.y + (sample.y - previous.y) * progress,
            pressure = previous.pressure + (sample.pressure - previous.pressure) * progress
        )
    }
    return true
}

internal const val LIVE_CREATIVE_BRUSH_STROKE_ID = "live-brush-stroke"

/**
 * Incremental form of the smoothing in smoothCreativeBrushPoints. Each raw point is blended
 * against the last point already in smoothedPoints, so passing only the newly added raw points
 * extends the preview without recomputing earlier ones. Unlike the batch version, it has no size
 * threshold, and it does not snap the final point back to the raw end; publishPreview does that on
 * a copy.
 */
fun appendCreativeBrushSmoothedPreview(
    smoothedPoints: MutableList<CreativeBrushPoint>,
    rawPoints: List<CreativeBrushPoint>,
    smoothing: Double
) {
    val blendRatio = 1 - smoothing.coerceIn(0.0, 0.92) * 0.82

    rawPoints.forEach { rawPoint ->
        val previous = smoothedPoints.lastOrNull()
        // An empty smoothed list, or smoothing at or below 0.01, passes the raw point through
        // unchanged, matching the early returns of the batch version.
        val smoothedPoint = if (previous == null || smoothing <= 0.01) {
            rawPoint
        } else {
            CreativeBrushPoint(
                x = previous.x + (rawPoint.x - previous.x) * blendRatio,
                y = previous.y + (rawPoint.y - previous.y) * blendRatio,
                pressure = previous.pressure + (rawPoint.pressure - previous.pressure) * blendRatio
            )
        }
        smoothedPoints += smoothedPoint
    }
}

/**
 * Draws finished strokes stretched so the coordinateWidth by coordinateHeight space fills the
 * canvas on each axis. Non-positive dimensions draw nothing.
 */
@Composable
fun CreativeBrushLayer(
    strokes: List<CreativeBrushStroke>,
    coordinateWidth: Double,
    coordinateHeight: Double,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        drawCreativeBrushStrokes(
            strokes = strokes,
            coordinateWidth = coordinateWidth,
            coordinateHeight = coordinateHeight
        )
    }
}

/**
 * Captures one pointer per gesture and draws its in-progress stroke. When that pointer lifts or
 * disappears from the events, the stroke is passed to onStrokeFinished.
 */
@Composable
fun CreativeBrushInputSurface(
    coordinateWidth: Double,
    coordinateHeight: Double,
    settings: CreativeBrushSettings,
    modifier: Modifier = Modifier,
    onStrokeFinished: (CreativeBrushStroke) -> Unit
) {
    // This is Compose state, so each assignment redraws the Canvas below; null means no stroke is
    // being previewed.
    var liveStroke by remember { mutableStateOf<CreativeBrushStroke?>(null) }
    // The gesture loop reads settings and the callback through these holders. The callback is not
    // a pointerInput key, so a new callback takes effect without restarting the handler, whereas a
    // settings change restarts it.
    val latestSettings by rememberUpdatedState(settings)
    val latestOnStrokeFinished by rememberUpdatedState(onStrokeFinished)

    Canvas(
        modifier = modifier
            .pointerInput(coordinateWidth, coordinateHeight, settings) {
                awaitEachGesture {
                    val firstChange = awaitFirstDown(requireUnconsumed = false)
                    // View size is clamped to at least 1 pixel so the divisions below are defined
                    // before layout has given a size.
                    val viewWidth = size.width.coerceAtLeast(1)
                    val viewHeight = size.height.coerceAtLeast(1)
                    val widthScale = coordinateWidth / viewWidth
                    val heightScale = coordinateHeight / viewHeight
                    // Coordinate units per pixel on the coarser axis. Example: 1000x500
                    // coordinates on a 500x500 view give 2, so moves under 0.36 units (0.18 px)
                    // are ignored and gaps over 3 units (1.5 px) are subdivided.
                    val viewScale = max(widthScale, heightScale).coerceAtLeast(0.001)
                    val minimumDistance = 0.18 * viewScale
                    val maximumDistance = 1.5 * viewScale
                    // Converts a pixel position to coordinate units and clamps it to the
                    // coordinate bounds, so dragging past an edge pins the stroke to that edge.
                    // Pressure uses the same 0.08 to 1.0 range as the JSON reader and the width
                    // helper.
                    fun makePoint(x: Float, y: Float, pressure: Float): CreativeBrushPoint {
                        return CreativeBrushPoint(
                            x = (x.toDouble() / viewWidth.toDouble() * coordinateWidth)
                                .coerceIn(0.0, coordinateWidth),
                            y = (y.toDouble() / viewHeight.toDouble() * coordinateHeight)
                                .coerceIn(0.0, coordinateHeight),
                            pressure = pressure.toDouble().coerceIn(0.08, 1.0)
                        )
                    }

                    val rawPoints = mutableListOf(
                        makePoint(
                            x = firstChange.position.x,
                            y = firstChange.position.y,
                            pressure = firstChange.pressure
                        )
                    )
                    // The smoothed list starts at the touch-down point, so later smoothing blends
                    // outward from that point.
                    val smoothedPoints = mutableListOf(rawPoints.first())
                    // Only stylus or eraser pointers set the stroke's pressure flag; pressure from
                    // finger input is still stored in the points.
                    val isPenInput = firstChange.type == PointerType.Stylus ||
                        firstChange.type == PointerType.Eraser
                    // Holds the uptime of the last published preview and is compared with the
                    // frame interval in milliseconds.
                    var lastPreviewPublishNanos = firstChange.uptimeMillis

                    // Works on a copy of the smoothed points and swaps its last point for the
                    // newest raw point, so the preview tip follows the pointer while earlier
                    // points stay smoothed. The shared smoothed list is not changed.
                    fun publishPreview() {
                        val renderedPoints = smoothedPoints.toMutableList()
                        if (renderedPoints.size > 1) {
                            renderedPoints[renderedPoints.lastIndex] = rawPoints.last()
                        }
                        liveStroke = latestSettings.previewStroke(
                            smoothedPoints = renderedPoints,
                            usesPressure = isPenInput
                        )
                    }

                    publishPreview()
                    // Consuming the down change tells handlers that honour consumption to ignore
                    // this touch.
                    firstChange.consume()

                    while (true) {
                        val event = awaitPointerEvent()
                        // If the tracked pointer is absent from the event, the loop stops and the
                        // stroke is finished with the points collected so far.
                        val change = event.changes.firstOrNull { it.id == firstChange.id }
                            ?: break

                        // Marks where this event's new raw points begin, so only those are fed to
                        // the incremental smoother.
                        val previousRawCount = rawPoints.size
                        var didAddPoint = false
                        // Historical samples contribute positions, but their pressure is
                        // interpolated from the last stored pressure toward the current change's
                        // pressure. Example: last 0.2, current 0.6, three historical samples give
                        // progress 0.25, 0.5 and 0.75, so pressures 0.3, 0.4 and 0.5.
                        val lastPressure = rawPoints.last().pressure.toFloat()
                        val historyCount = change.historical.size
                        change.historical.forEachIndexed { index, historicalChange ->
                            val progress = (index + 1f) / (historyCount + 1f)
                            val pressure = lastPressure + (change.pressure - lastPressure) * progress
                            val point = makePoint(
                                x = historicalChange.position.x,
                                y = historicalChange.position.y,
                                pressure = pressure
                            )
                            // The call comes before the || so each sample is always appended; the
                            // other order would short-circuit and skip samples once one had been
                            // added.
                            didAddPoint = appendCreativeBrushSample(
                                points = rawPoints,
                                sample = point,
                                minimumDistance = minimumDistance,
                                maximumDistance = maximumDistance
                            ) || didAddPoint
                        }
                        val point = makePoint(
                            x = change.position.x,
                            y = change.position.y,
                            pressure = change.pressure
                        )
                        didAddPoint = appendCreativeBrushSample(
                            points = rawPoints,
                            sample = point,
                            minimumDistance = minimumDistance,
                            maximumDistance = maximumDistance
                        ) || didAddPoint
                        if (didAddPoint) {
                            appendCreativeBrushSmoothedPreview(
                                smoothedPoints = smoothedPoints,
                                rawPoints = rawPoints.subList(
                                    fromIndex = previousRawCount,
                                    toIndex = rawPoints.size
                                ),
                                smoothing = latestSettings.smoothing
                            )
                            // A released pointer publishes even inside the frame interval, so the
                            // last preview reaches the final point.
                            val isFinalSample = !change.pressed
                            if (
                                isFinalSample ||
                                change.uptimeMillis - lastPreviewPublishNanos >=
                                CREATIVE_BRUSH_PREVIEW_FRAME_MILLIS
                            ) {
                                publishPreview()
                                lastPreviewPublishNanos = change.uptimeMillis
                            }
                        }

                        // Every change in the event is consumed, including those of other
                        // pointers, while this stroke is active.
                        event.changes.forEach { it.consume() }
                        if (!change.pressed) break
                    }

                    // rawPoints holds at least the touch-down point here. The raw points, not the
                    // smoothed ones, go to the settings' stroke builder together with the pen
                    // flag, and then the preview is cleared.
                    if (rawPoints.isNotEmpty()) {
                        latestOnStrokeFinished(latestSettings.stroke(rawPoints, isPenInput))
                    }
                    liveStroke = null
                }
            }
    ) {
        // Only the live stroke is drawn, with the same coordinate scaling as CreativeBrushLayer.
        liveStroke?.let { stroke ->
            drawCreativeBrushStrokes(
                strokes = listOf(stroke),
                coordinateWidth = coordinateWidth,
                coordinateHeight = coordinateHeight
            )
        }
    }
}

/**
 * Derives a separate pixel-per-unit scale for each axis and hands the native canvas to the
 * overload below.
 */
private fun DrawScope.drawCreativeBrushStrokes(
    strokes: List<CreativeBrushStroke>,
    coordinateWidth: Double,
    coordinateHeight: Double
) {
    if (coordinateWidth <= 0.0 || coordinateHeight <= 0.0) return

    val widthScale = size.width / coordinateWidth.toFloat()
    val heightScale = size.height / coordinateHeight.toFloat()
    drawIntoCanvas { drawingCanvas ->
        drawCreativeBrushStrokes(
            canvas = drawingCanvas.nativeCanvas,
            strokes = strokes,
            scaleX = widthScale,
            scaleY = heightScale
        )
    }
}

/**
 * Renders strokes given in coordinate units, multiplying positions by scaleX and scaleY and widths
 * by their average. There are three cases. A single point becomes a filled dot or square. A stroke
 * with no per-point variation becomes one path with one width and alpha. A stroke with
 * pressure-driven size or opacity is drawn segment by segment inside an offscreen layer.
 */
fun drawCreativeBrushStrokes(
    canvas: Canvas,
    strokes: List<CreativeBrushStroke>,
    scaleX: Float = 1f,
    scaleY: Float = scaleX
) {
    // Example: scaleX 2 and scaleY 1 scale widths by 1.5.
    val strokeScale = (scaleX + scaleY) / 2f

    // Draw each stroke independently.
    strokes.forEach { stroke ->
        if (stroke.points.isEmpty()) return@forEach

        // An unparseable colour falls back to rgb 17,17,17, the same value as the JSON reader's
        // default colorHex "#111111".
        val color = try {
            android.graphics.Color.parseColor(stroke.colorHex)
        } catch (_: Throwable) {
            android.graphics.Color.rgb(17, 17, 17)
        }

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            // Marker tips get square caps and square dots; every other tip style is round.
            strokeCap = if (stroke.tipStyle == CreativeBrushTipStyle.Marker.key) {
                Paint.Cap.SQUARE
            } else {
                Paint.Cap.ROUND
            }
            this.color = color
        }

        if (stroke.points.size == 1) {
            val point = stroke.points.first()
            paint.style = Paint.Style.FILL
            paint.alpha = (
                (creativeBrushOpacity(point, stroke) * 255).toInt().coerceIn(0, 255)
            )
            // The 0.4 px floor keeps very thin single points visible.
            val radius = max(0.4f, (creativeBrushWidth(point, stroke).toFloat() * strokeScale / 2f))
            if (stroke.tipStyle == CreativeBrushTipStyle.Marker.key) {
                canvas.drawRect(
                    point.x.toFloat() * scaleX - radius,
                    point.y.toFloat() * scaleY - radius,
                    point.x.toFloat() * scaleX + radius,
                    point.y.toFloat() * scaleY + radius,
                    paint
                )
            } else {
                canvas.drawCircle(
                    point.x.toFloat() * scaleX,
                    point.y.toFloat() * scaleY,
                    radius,
                    paint
                )
            }
            return@forEach
        }

        // Per-segment drawing is needed only when pressure is on and it changes size or opacity. A
        // null pressureAffectsSize counts as on and a null pressureAffectsOpacity counts as off,
        // matching creativeBrushWidth and creativeBrushPressureOpacity.
        val needsIndependentSegments =
            (stroke.usesPressure && stroke.pressureAffectsSize != false) ||
                (stroke.usesPressure && stroke.pressureAffectsOpacity == true)

        if (!needsIndependentSegments) {
            // With no pressure effect every point has the same width, so the first point's width
            // applies to the whole path.
            paint.strokeWidth = max(
                0.75f,
                creativeBrushWidth(stroke.points.first(), stroke).toFloat() * strokeScale
            )
            paint.alpha = (
                (creativeBrushBaseOpacity(stroke) * 255).toInt().coerceIn(0, 255)
            )
            val path = Path()
            path.moveTo(
                stroke.points.first().x.toFloat() * scaleX,
                stroke.points.first().y.toFloat() * scaleY
            )
            stroke.points.drop(1).forEach { point ->
                path.lineTo(point.x.toFloat() * scaleX, point.y.toFloat() * scaleY)
            }
            canvas.drawPath(path, paint)
            return@forEach
        }

        // The base opacity is applied once when the layer is composited; inside the layer, each
        // segment and dot carries only its pressure factor from creativeBrushLayerOpacity.
        val bounds = creativeBrushLayerBounds(stroke, scaleX, scaleY, strokeScale)
        val layerPaint = Paint().apply {
            alpha = (creativeBrushBaseOpacity(stroke) * 255).toInt().coerceIn(0, 255)
        }
        val saveCount = canvas.saveLayer(bounds, layerPaint)
        try {
            // SRC replaces pixels instead of blending them, so where segments and joint dots
            // overlap their alpha does not add up into darker spots.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            // Butt caps stop segments at their endpoints; the dots drawn afterwards round off the
            // joints and the ends.
            paint.strokeCap = Paint.Cap.BUTT

            stroke.points.zipWithNext().forEach { (previous, next) ->
                paint.style = Paint.Style.STROKE
                // A segment's width is the mean of its endpoint widths. Example: widths 4 and 6 at
                // strokeScale 2 give 10 px.
                paint.strokeWidth = max(
                    0.75f,
                    (
                        (creativeBrushWidth(previous, stroke) + creativeBrushWidth(next, stroke)) / 2.0
                        ).toFloat() * strokeScale
                )
                paint.alpha = (
                    (
                        (
                            creativeBrushLayerOpacity(previous, stroke) +
                                creativeBrushLayerOpacity(next, stroke)
                            ) / 2.0
                        ) * 255
                    ).toInt().coerceIn(0, 255)
                canvas.drawLine(
                    previous.x.toFloat() * scaleX,
                    previous.y.toFloat() * scaleY,
                    next.x.toFloat() * scaleX,
                    next.y.toFloat() * scaleY,
                    paint
                )
            }

            // The dots are drawn after the lines, so under SRC each joint takes the dot's own
            // alpha and radius.
            paint.style = Paint.Style.FILL
            stroke.points.forEach { point ->
                val radius = max(0.4f, (creativeBrushWidth(point, stroke).toFloat() * strokeScale / 2f))
                paint.alpha = (creativeBrushLayerOpacity(point, stroke) * 255)
                    .toInt()
                    .coerceIn(0, 255)
                val centerX = point.x.toFloat() * scaleX
                val centerY = point.y.toFloat() * scaleY
                if (stroke.tipStyle == CreativeBrushTipStyle.Marker.key) {
                    canvas.drawRect(
                        centerX - radius,
                        centerY - radius,
                        centerX + radius,
                        centerY + radius,
                        paint
                    )
                } else {
                    canvas.drawCircle(centerX, centerY, radius, paint)
                }
            }
        } finally {
            // The transfer mode is cleared and the layer restored even if drawing throws, which
            // keeps the canvas save stack balanced.
            paint.xfermode = null
            canvas.restoreToCount(saveCount)
        }
    }
}

/**
 * The layer rectangle is the union of each point's box, padded by half its scaled width plus 2 px.
 * Marker tips pad by 1.42 times as much. An empty point list would give an inverted rectangle, but
 * the caller returns earlier for empty strokes.
 */
private fun creativeBrushLayerBounds(
    stroke: CreativeBrushStroke,
    scaleX: Float,
    scaleY: Float,
    widthScale: Float
): RectF {
    var minX = Float.POSITIVE_INFINITY
    var maxX = Float.NEGATIVE_INFINITY
    var minY = Float.POSITIVE_INFINITY
    var maxY = Float.NEGATIVE_INFINITY
    stroke.points.forEach { point ->
        val shapeScale = if (stroke.tipStyle == CreativeBrushTipStyle.Marker.key) 1.42f else 1f
        val padding = creativeBrushWidth(point, stroke).toFloat() * widthScale / 2f * shapeScale + 2f
        val x = point.x.toFloat() * scaleX
        val y = point.y.toFloat() * scaleY
        minX = min(minX, x - padding)
        maxX = max(maxX, x + padding)
        minY = min(minY, y - padding)
        maxY = max(maxY, y + padding)
    }
    return RectF(minX, minY, maxX, maxY)
}

/**
 * When pressure drives size, the width is the stroke width times the clamped pressure, with a
 * floor of 0.75 units. Example: width 4 and pressure 0.05 clamp to 0.08, giving 0.32, which is
 * raised to 0.75.
 */
private fun creativeBrushWidth(point: CreativeBrushPoint, stroke: CreativeBrushStroke): Double {
    val pressureScale = if (stroke.usesPressure && stroke.pressureAffectsSize != false) {
        point.pressure.coerceIn(0.08, 1.0)
    } else {
        1.0
    }
    return max(0.75, stroke.width * pressureScale)
}

/**
 * The product of base and pressure opacity, clamped to 0.05 to 1.0.
 */
private fun creativeBrushOpacity(point: CreativeBrushPoint, stroke: CreativeBrushStroke): Double {
    val finalOpacity = creativeBrushBaseOpacity(stroke) * creativeBrushPressureOpacity(point, stroke)
    return finalOpacity.coerceIn(0.05, 1.0)
}

// Pressure opacity is an exact multiplier: this layer alpha times base alpha equals
// the total stroke opacity for the point. No hidden alpha is introduced.
internal fun creativeBrushLayerOpacity(
    point: CreativeBrushPoint,
    stroke: CreativeBrushStroke
): Double {
    val finalOpacity = creativeBrushOpacity(point, stroke)
    val baseOpacity = creativeBrushBaseOpacity(stroke)
    // baseOpacity is at least 0.05, so the division is defined. Example: base 0.5 and pressure
    // factor 0.6 give a final opacity of 0.3 and a layer opacity of 0.6.
    return (finalOpacity / baseOpacity).coerceIn(0.0, 1.0)
}

/**
 * Maps clamped pressure 0.08 to 1.0 onto an opacity factor of 0.264 to 1.0. It returns 1 unless
 * pressure is on and pressureAffectsOpacity is exactly true.
 */
internal fun creativeBrushPressureOpacity(
    point: CreativeBrushPoint,
    stroke: CreativeBrushStroke
): Double {
    return if (stroke.usesPressure && stroke.pressureAffectsOpacity == true) {
        0.2 + point.pressure.coerceIn(0.08, 1.0) * 0.8
    } else {
        1.0
    }
}

/**
 * With opacityIsFinal true, opacity is used as is; otherwise it is multiplied by flow, where a
 * missing flow counts as 1. Example: opacity 0.8 and flow 0.5 give 0.4. The result is clamped to
 * 0.05 to 1.0.
 */
internal fun creativeBrushBaseOpacity(stroke: CreativeBrushStroke): Double {
    val baseOpacity = if (stroke.opacityIsFinal == true) {
        stroke.opacity
    } else {
        stroke.opacity * (stroke.flow ?: 1.0)
    }
    return baseOpacity.coerceIn(0.05, 1.0)
}

/**
 * Writes one object per stroke, with its points nested as x, y, pressure objects. The preset id is
 * written under "presetID", the key the reader expects. Putting a null value with org.json removes
 * that key, so null optional fields are left out and read back as null.
 */
internal fun List<CreativeBrushStroke>.toCreativeBrushJson(): JSONArray = JSONArray().apply {
    forEach { stroke ->
        put(
            JSONObject().apply {
                put("id", stroke.id)
                put(
                    "points",
                    JSONArray().apply {
                        stroke.points.forEach { point ->
                            put(
                                JSONObject().apply {
                                    put("x", point.x)
                                    put("y", point.y)
                                    put("pressure", point.pressure)
                                }
                            )
                        }
                    }
                )
                put("colorHex", stroke.colorHex)
                put("width", stroke.width)
                put("opacity", stroke.opacity)
                put("usesPressure", stroke.usesPressure)
                put("presetID", stroke.presetId)
                put("tipStyle", stroke.tipStyle)
                put("smoothing", stroke.smoothing)
                put("flow", stroke.flow)
                put("pressureAffectsSize", stroke.pressureAffectsSize)
                put("pressureAffectsOpacity", stroke.pressureAffectsOpacity)
                put("opacityIsFinal", stroke.opacityIsFinal)
            }
        )
    }
}

/**
 * Entries that are not objects are skipped. Missing points give an empty stroke, and a blank or
 * missing id gets a random UUID. Missing colour, width, opacity and usesPressure take the defaults
 * shown. Pressure defaults to 1 and is clamped like live input, while a point lacking x or y gets
 * optDouble's NaN.
 */
internal fun JSONArray.toCreativeBrushStrokes(): List<CreativeBrushStroke> = buildList {
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        val pointsJson = item.optJSONArray("points") ?: JSONArray()
        val stroke = CreativeBrushStroke(
            id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
            points = buildList {
                for (pointIndex in 0 until pointsJson.length()) {
                    pointsJson.optJSONObject(pointIndex)?.let { point ->
                        add(
                            CreativeBrushPoint(
                                x = point.optDouble("x"),
                                y = point.optDouble("y"),
                                pressure = point.optDouble("pressure", 1.0).coerceIn(0.08, 1.0)
                            )
                        )
                    }
                }
            },
            colorHex = item.optString("colorHex", "#111111"),
            width = item.optDouble("width", 4.0),
            opacity = item.optDouble("opacity", 1.0),
            usesPressure = item.optBoolean("usesPressure", false),
            presetId = item.optionalBrushString("presetID"),
            tipStyle = item.optionalBrushString("tipStyle"),
            smoothing = item.optionalBrushDouble("smoothing"),
            flow = item.optionalBrushDouble("flow"),
            pressureAffectsSize = item.optionalBrushBoolean("pressureAffectsSize"),
            pressureAffectsOpacity = item.optionalBrushBoolean("pressureAffectsOpacity"),
            opacityIsFinal = item.optionalBrushBoolean("opacityIsFinal")
        )
        add(stroke)
    }
}

// Absent or null brush values stay null instead of being turned into a concrete default.
private fun JSONObject.optionalBrushString(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).takeIf(String::isNotBlank)

/**
 * Present numeric values are read with optDouble, which yields NaN for a value that is not a
 * number.
 */
private fun JSONObject.optionalBrushDouble(key: String): Double? =
    if (!has(key) || isNull(key)) null else optDouble(key)

/**
 * Present values are read with optBoolean, which accepts booleans or "true"/"false" strings and
 * yields false for anything else.
 */
private fun JSONObject.optionalBrushBoolean(key: String): Boolean? =
    if (!has(key) || isNull(key)) null else optBoolean(key)
