/*
 * Invokable action that makes the given panel the selected one in shared Compose state and resets
 * the selected color value to 0, so no earlier color choice carries over.
 */
package com.android.inkako

import androidx.compose.runtime.MutableState

import com.android.inkako.nfc.JiaxianPanel

internal class JiaxianPanelSelectAction(
    private val panel: JiaxianPanel,
    private val selectedPanelId: MutableState<Int>,
    private val selectedColorValue: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        selectedPanelId.value = panel.id
        selectedColorValue.value = 0
    }
}
