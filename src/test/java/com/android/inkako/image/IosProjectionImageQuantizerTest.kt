/*
 * Checks IosProjectionImageQuantizer against a two-colour palette. Nearest matching must give the
 * right per-pixel codes and preview colours. Error diffusion must turn flat mid-grey into a mix of
 * both codes. The text mode must keep a sharp black and white split, and a pixel array of the
 * wrong length is rejected.
 */
package com.android.inkako.image

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IosProjectionImageQuantizerTest {
    /**
     * Black carries code 0 and white code 1; the fourth argument is the value written into
     * pixelCodes.
     */
    private val blackWhite = listOf(ProjectionPaletteColor(0, 0, 0, 0), ProjectionPaletteColor(255, 255, 255, 1))

    @Test
    fun nearestMapsEachPixelToItsPaletteCodeAndPreview() {
        val pixels = intArrayOf(0xFF101010.toInt(), 0xFFF0F0F0.toInt(), 0x00000000, 0xFF000000.toInt())
        val result = IosProjectionImageQuantizer.quantize(pixels, 2, 2, blackWhite, ProjectionQuantizationAlgorithm.NEAREST)
        // A transparent pixel is composited over white first.
        assertArrayEquals(byteArrayOf(0, 1, 1, 0), result.pixelCodes)
        // -1 is opaque white (0xFFFFFFFF), so the preview holds the chosen palette colour, not the
        // source pixel.
        assertArrayEquals(intArrayOf(0xFF000000.toInt(), -1, -1, 0xFF000000.toInt()), result.previewArgb)
    }

    @Test
    fun diffusionSpreadsMidGreyIntoBothColours() {
        val grey = IntArray(16) { 0xFF808080.toInt() }
        for (algorithm in listOf(ProjectionQuantizationAlgorithm.FLOYD_STEINBERG, ProjectionQuantizationAlgorithm.ATKINSON)) {
            val codes = IosProjectionImageQuantizer.quantize(grey, 4, 4, blackWhite, algorithm).pixelCodes
            assertEquals(algorithm.name, setOf<Byte>(0, 1), codes.toSet())
        }
    }

    @Test
    fun textOptimizedKeepsBlackTextOnWhite() {
        val pixels = IntArray(16) { if (it % 4 < 2) 0xFF000000.toInt() else -1 }
        val codes = IosProjectionImageQuantizer.quantize(pixels, 4, 4, blackWhite, ProjectionQuantizationAlgorithm.TEXT_OPTIMIZED).pixelCodes
        assertArrayEquals(ByteArray(16) { if (it % 4 < 2) 0 else 1 }, codes)
    }

    @Test(expected = IllegalArgumentException::class)
    fun pixelCountMustMatchTheSize() {
        IosProjectionImageQuantizer.quantize(IntArray(3), 2, 2, blackWhite, ProjectionQuantizationAlgorithm.NEAREST)
    }
}
