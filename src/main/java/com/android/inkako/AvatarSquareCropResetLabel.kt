/*
 * Renders the crop reset button label with the shared selection's zoom as a whole-number
 * percentage.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.inkakoFormat

@Composable
internal fun RowScope.AvatarSquareCropResetLabel(cropSelection: MutableState<AvatarCropSelection>) {
    val currentSelection = cropSelection.value
    // Zoom times 100 is truncated toward zero, so zoom 1.257 shows 125.
    InkakoText(inkakoFormat("重置 · %lld%", (currentSelection.zoom * 100).toInt()))
}
