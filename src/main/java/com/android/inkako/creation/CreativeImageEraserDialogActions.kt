/*
 * Supplies the eraser dialog's undo and finish buttons, reading and writing the shared stroke list
 * only through the two accessor functions below. Both buttons are disabled and grey while the list
 * is empty.
 */
package com.android.inkako.creation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal class CreativeImageEraserDialogActions(
    private val strokes: MutableState<List<CreativeEraserStroke>>,
    private val onApply: (List<CreativeEraserStroke>) -> Unit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Undo assigns a new list without the last stroke instead of mutating the old one, so the
        // state change triggers recomposition; three strokes become two.
        TextButton(
            onClick = { setEraserStrokes(strokes, creativeEraserStrokes(strokes).dropLast(1)) },
            enabled = creativeEraserStrokes(strokes).isNotEmpty(),
        ) {
            InkakoText("撤销", color = if (creativeEraserStrokes(strokes).isNotEmpty()) Color.White else Color.Gray)
        }
        // Because the button is disabled on an empty list, onApply only ever receives at least one
        // stroke.
        TextButton(
            onClick = { onApply(creativeEraserStrokes(strokes)) },
            enabled = creativeEraserStrokes(strokes).isNotEmpty(),
        ) {
            InkakoText(
                "完成",
                color = if (creativeEraserStrokes(strokes).isNotEmpty()) InkakoColors.brand else Color.Gray,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Getter of the eraser dialog's stroke list state. */
internal fun creativeEraserStrokes(state: MutableState<List<CreativeEraserStroke>>): List<CreativeEraserStroke> =
    state.value

/** Setter of the eraser dialog's stroke list state. */
internal fun setEraserStrokes(state: MutableState<List<CreativeEraserStroke>>, value: List<CreativeEraserStroke>) {
    state.value = value
}
