package com.android.inkako.creation

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs

/**
 * Holds the user-controlled zoom, applied on top of a separately computed base fit scale, and the
 * camera pan, stored in dp.
 */
data class CreativeCanvasViewport(
    val zoom: Float = 1f,
    val panDp: Offset = Offset.Zero,
)

/**
 * Every zoom path in this file clamps to these bounds, and non-finite zoom values fall back to 1.
 */
const val CREATIVE_CANVAS_MIN_ZOOM = 0.65f
const val CREATIVE_CANVAS_MAX_ZOOM = 2.2f

// Combines the base fit scale with the clamped user zoom and a finite pan.
internal fun creativeCanvasDisplayTransform(
    baseScale: Float,
    viewport: CreativeCanvasViewport,
): CreativeCanvasDisplayTransform {
    // A zero, negative or non-finite fit scale becomes 1, so the interaction scale is never zero
    // and never non-finite.
    val safeBaseScale = baseScale.takeIf { it.isFinite() && it > 0f } ?: 1f
    val safeZoom = viewport.zoom.takeIf { it.isFinite() }
        ?.coerceIn(CREATIVE_CANVAS_MIN_ZOOM, CREATIVE_CANVAS_MAX_ZOOM) ?: 1f
    return CreativeCanvasDisplayTransform(
        contentScale = safeBaseScale,
        cameraScale = safeZoom,
        interactionScale = safeBaseScale * safeZoom,
        cameraPanDp = viewport.panDp.takeIf { it.x.isFinite() && it.y.isFinite() } ?: Offset.Zero,
    )
}

fun creativeCanvasViewportForSliderZoom(
    current: CreativeCanvasViewport,
    requestedZoom: Float,
): CreativeCanvasViewport {
    // A stored zoom that is not finite falls back to 1.
    val currentZoom = current.zoom.takeIf { it.isFinite() }
        ?.coerceIn(CREATIVE_CANVAS_MIN_ZOOM, CREATIVE_CANVAS_MAX_ZOOM) ?: 1f
    // A non-finite slider value keeps the current zoom instead of jumping to a bound.
    val zoom = requestedZoom.takeIf { it.isFinite() }
        ?.coerceIn(CREATIVE_CANVAS_MIN_ZOOM, CREATIVE_CANVAS_MAX_ZOOM) ?: currentZoom
    // Resets pan once the zoom drops back to about the default scale.
    val pan = if (zoom <= 1.01f) {
        Offset.Zero
    } else {
        current.panDp.takeIf { it.x.isFinite() && it.y.isFinite() } ?: Offset.Zero
    }
    return CreativeCanvasViewport(zoom = zoom, panDp = pan)
}

// A zoom change keeps the point under the gesture centroid in place; the
// gesture pan is applied afterwards, then the result is clamped.
fun transformCreativeCanvasViewport(
    current: CreativeCanvasViewport,
    gesturePanPx: Offset,
    gestureCentroidPx: Offset,
    gestureZoom: Float,
    allowPan: Boolean,
    allowZoom: Boolean,
    density: Float,
    viewportWidthPx: Float,
    viewportHeightPx: Float,
    baseCanvasWidthDp: Float,
    baseCanvasHeightDp: Float,
): CreativeCanvasViewport {
    // When neither gesture is allowed, the viewport is returned as-is, without sanitizing its
    // values.
    if (!allowPan && !allowZoom) return current
    val safeDensity = density.takeIf { it.isFinite() && it > 0f } ?: 1f
    val currentZoom = current.zoom.takeIf { it.isFinite() }
        ?.coerceIn(CREATIVE_CANVAS_MIN_ZOOM, CREATIVE_CANVAS_MAX_ZOOM) ?: 1f
    // A zero, negative or non-finite gesture factor counts as no zoom change.
    val requestedZoom = gestureZoom.takeIf { it.isFinite() && it > 0f } ?: 1f
    val nextZoom = if (allowZoom) {
        (requestedZoom * currentZoom).coerceIn(CREATIVE_CANVAS_MIN_ZOOM, CREATIVE_CANVAS_MAX_ZOOM)
    } else {
        currentZoom
    }

    val viewportCenter = Offset(viewportWidthPx / 2f, viewportHeightPx / 2f)
    val centroid = gestureCentroidPx
        .takeIf { it.x.isFinite() && it.y.isFinite() }
        ?: viewportCenter
    val safeGesturePan = Offset(
        gesturePanPx.x.takeIf { it.isFinite() } ?: 0f,
        gesturePanPx.y.takeIf { it.isFinite() } ?: 0f,
    )
    // The pan is stored in dp, but the gesture values are in pixels, so the math runs in pixels
    // and is converted back below.
    var panPx = Offset(current.panDp.x * safeDensity, current.panDp.y * safeDensity)
    // When the zoom is pinned at a bound, the ratio is about 1, and this step is skipped.
    if (allowZoom && abs(nextZoom - currentZoom) > 0.0001f) {
        // The centroid has already moved by this event's pan, so that pan is removed here and
        // added once on the pan line below.
        val contentPointAtGesture = centroid - if (allowPan) safeGesturePan else Offset.Zero
        val requiredPan = contentPointAtGesture - viewportCenter - panPx
        // With zoom going from 1 to 2, a viewport center of (200,400), a centroid of (300,400) and
        // zero pan, requiredPan is (100,0) and the pan becomes (-100,0): the point 100px right of
        // center, now 200px out after scaling, lands back at 100px.
        panPx += requiredPan * (1f - nextZoom / currentZoom)
    }
    if (allowPan) panPx += safeGesturePan

    val panDp = Offset(panPx.x / safeDensity, panPx.y / safeDensity)
    return CreativeCanvasViewport(
        zoom = nextZoom,
        panDp = clampCreativeCanvasPan(
            panDp = panDp,
            viewportWidthDp = viewportWidthPx / safeDensity,
            viewportHeightDp = viewportHeightPx / safeDensity,
            canvasWidthDp = baseCanvasWidthDp * nextZoom,
            canvasHeightDp = baseCanvasHeightDp * nextZoom,
        ),
    )
}

// Limits the pan so that at least minimumVisibleDp of the canvas stays inside
// the viewport on each axis.
fun clampCreativeCanvasPan(
    panDp: Offset,
    viewportWidthDp: Float,
    viewportHeightDp: Float,
    canvasWidthDp: Float,
    canvasHeightDp: Float,
    minimumVisibleDp: Float = 72f,
): Offset {
    // Non-finite or non-positive sizes leave no valid range, so the pan resets to center.
    if (!viewportWidthDp.isFinite() || !viewportHeightDp.isFinite() ||
        !canvasWidthDp.isFinite() || !canvasHeightDp.isFinite() ||
        viewportWidthDp <= 0f || viewportHeightDp <= 0f ||
        canvasWidthDp <= 0f || canvasHeightDp <= 0f
    ) {
        return Offset.Zero
    }
    // At least 1dp, and never more than the canvas itself, must stay visible.
    val visibleX = minimumVisibleDp.coerceAtLeast(1f).coerceAtMost(canvasWidthDp)
    val visibleY = minimumVisibleDp.coerceAtLeast(1f).coerceAtMost(canvasHeightDp)
    // With a 360dp viewport, a 400dp canvas and 72dp visible, the limit is 380 - 72 = 308dp; at
    // that pan, the canvas's left edge sits 72dp inside the viewport's right edge.
    val maximumX = ((viewportWidthDp + canvasWidthDp) / 2f - visibleX).coerceAtLeast(0f)
    val maximumY = ((viewportHeightDp + canvasHeightDp) / 2f - visibleY).coerceAtLeast(0f)
    return Offset(
        x = panDp.x.takeIf { it.isFinite() }?.coerceIn(-maximumX, maximumX) ?: 0f,
        y = panDp.y.takeIf { it.isFinite() }?.coerceIn(-maximumY, maximumY) ?: 0f,
    )
}

/**
 * Brush drawing mode always blocks pan; otherwise, an active canvas tool allows it, or default
 * drag does when nothing is selected.
 */
fun allowsCreativeCanvasPan(
    canvasToolActive: Boolean,
    allowDefaultCanvasDrag: Boolean,
    hasSelectedComponent: Boolean,
    isBrushDrawingMode: Boolean,
): Boolean = !isBrushDrawingMode &&
    (canvasToolActive || allowDefaultCanvasDrag && !hasSelectedComponent)
