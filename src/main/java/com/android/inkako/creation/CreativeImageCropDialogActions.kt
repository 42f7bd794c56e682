/*
 * Supplies the crop dialog's two action buttons as a composable row lambda. Reset rebuilds the
 * default crop for the current aspect mode and writes it into the shared crop state. Finish clamps
 * that state and hands it to onApply.
 */
package com.android.inkako.creation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.android.inkako.localization.InkakoText

internal class CreativeImageCropDialogActions(
    private val crop: MutableState<CreativeNormalizedCrop>,
    private val aspectMode: MutableState<CreativeCropAspectMode>,
    private val imageAspect: Double,
    private val blockAspect: Double,
    private val onApply: (CreativeNormalizedCrop?) -> Unit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The aspect mode is read when the button is clicked, so reset follows any mode change
        // made after this object was built.
        TextButton(onClick = { crop.value = defaultCropForAspect(normalizedCropAspect(aspectMode.value, imageAspect, blockAspect)) }) {
            InkakoText("重置")
        }
        // A clamped crop equal to the whole image is sent as null.
        TextButton(onClick = {
            val next = crop.value.clamped()
            // A crop covering the whole image is reported as no crop.
            onApply(if (next.isFullImage) null else next)
        }) {
            InkakoText("完成")
        }
    }
}
