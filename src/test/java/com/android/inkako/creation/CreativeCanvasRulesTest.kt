/*
 * Checks the pure canvas rules: clamping slider zoom and resetting pan, and smoothing brush
 * points.
 */
package com.android.inkako.creation

import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CreativeCanvasRulesTest {
    @Test
    fun sliderZoomStaysInItsRangeAndDropsThePanBackAtTheDefaultScale() {
        // A zoom of 9 is clamped to the maximum, and the pan is kept because the scale is not the
        // default.
        val zoomed = creativeCanvasViewportForSliderZoom(CreativeCanvasViewport(1.5f, Offset(10f, 5f)), 9f)
        assertEquals(CREATIVE_CANVAS_MAX_ZOOM, zoomed.zoom)
        assertEquals(Offset(10f, 5f), zoomed.panDp)
        // A zoom of 0.1 is clamped to the minimum, and there the pan is reset to zero.
        val back = creativeCanvasViewportForSliderZoom(zoomed, 0.1f)
        assertEquals(CREATIVE_CANVAS_MIN_ZOOM, back.zoom)
        assertEquals(Offset.Zero, back.panDp)
        // A NaN slider value leaves the current zoom of 2 unchanged.
        assertEquals(2f, creativeCanvasViewportForSliderZoom(CreativeCanvasViewport(2f), Float.NaN).zoom)
    }

    @Test
    fun smoothingPullsInnerPointsAlongAndKeepsBothEnds() {
        fun point(x: Double) = CreativeBrushPoint(x, 0.0, 1.0)
        val raw = listOf(point(0.0), point(10.0), point(20.0))
        val smoothed = smoothCreativeBrushPoints(raw, 0.5)
        assertEquals(raw.first(), smoothed.first())
        assertEquals(raw.last(), smoothed.last())
        // Amount 0.5 moves a point 59 % of the way from the smoothed one before it.
        assertEquals(5.9, smoothed[1].x, 1e-9)
        // An amount of 0 returns the same list instance and does no smoothing.
        assertSame(raw, smoothCreativeBrushPoints(raw, 0.0))
    }
}
