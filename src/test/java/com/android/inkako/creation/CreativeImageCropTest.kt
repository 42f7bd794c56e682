/*
 * Checks image crop rules on project records. Applying a crop keeps the block's width and centre
 * while the height follows the cropped pixel ratio, and a full crop stores nothing. The crop
 * helpers handle aspect, default placement and handle drags in normalized image units.
 */
package com.android.inkako.creation

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CreativeImageCropTest {
    private val store = CreativeProjectStore(RuntimeEnvironment.getApplication())

    @Test
    fun cropKeepsWidthAndCentreAndTheHeightFollowsTheCroppedImage() {
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        // The image goes into a new project as its only block.
        val project = store.addImageBlock(store.createProject("c", null), bitmap, "图片", CreativeImagePlacementMode.NaturalSize)
        // The geometry is set by hand: a 200 × 150 block with its centre at (200, 175).
        val block = project.blocks.single().copy(x = 100.0, y = 100.0, width = 200.0, height = 150.0)
        val cropped = project.replaceCreativeBlock(block)
            .applyImageCrop(block, bitmap, CreativeNormalizedCrop(0.25, 0.0, 0.5, 1.0))
            .blocks.single()
        // 400 x 600 pixels of image shown 200 wide give a height of 300 around the same centre.
        assertEquals(200.0, cropped.width, 1e-9)
        assertEquals(300.0, cropped.height, 1e-9)
        // Centre x: 100 + 200 / 2 = 200, unchanged by the crop.
        assertEquals(200.0, cropped.x + cropped.width / 2, 1e-9)
        // The centre y stays 175, so the 300-high block now starts at y = 25.
        assertEquals(175.0, cropped.y + cropped.height / 2, 1e-9)
        assertEquals(CreativeNormalizedCrop(0.25, 0.0, 0.5, 1.0), cropped.normalizedImageCrop())

        // A full-image crop leaves the block with no stored crop.
        val full = project.applyImageCrop(block, bitmap, CreativeNormalizedCrop(0.0, 0.0, 1.0, 1.0)).blocks.single()
        assertNull(full.normalizedImageCrop())
    }

    @Test
    fun fixedRatioHandlesKeepTheRatioInsideTheImage() {
        // A square on a 2:1 image is half as wide as high in normalized units.
        val aspect = normalizedCropAspect(CreativeCropAspectMode.Square, imageAspect = 2.0, blockAspect = 1.0)!!
        assertEquals(0.5, aspect, 1e-9)
        // A 0.5-wide crop at full height, centred: x = (1 - 0.5) / 2 = 0.25.
        val start = defaultCropForAspect(aspect)
        assertEquals(CreativeNormalizedCrop(0.25, 0.0, 0.5, 1.0), start)
        // A bottom-right drag keeps the ratio and stops at the bottom edge, as the next two
        // assertions check.
        val grown = resizeCreativeCrop(start, CreativeCropHandle.BottomRight, 0.4f, 0.4f, aspect)
        assertEquals(aspect, grown.width / grown.height, 1e-9)
        assertEquals(1.0, grown.y + grown.height, 1e-9)
        // A large left drag with no ratio leaves a width of 0.05 while the right edge stays fixed
        // at 0.75.
        val shrunk = resizeCreativeCrop(start, CreativeCropHandle.Left, 2f, 0f, null)
        assertEquals(0.05, shrunk.width, 1e-9)
        assertEquals(0.75, shrunk.x + shrunk.width, 1e-9)
    }
}
