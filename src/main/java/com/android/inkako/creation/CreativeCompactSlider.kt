/*
 * Wraps the Material3 slider in the app palette, with a 14dp circular thumb and a 3dp flat track
 * that draws no ticks, stop indicator or thumb gap. The caller owns the value: each drag reports
 * through onValueChange, and the optional onValueChangeFinished lets the caller commit only once
 * the drag ends. One color set styles both the slider and its custom track.
 */
package com.android.inkako.creation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.android.inkako.ui.theme.InkakoColors

/** 紧凑滑块 支持抬手提交 */
@Composable
fun CreativeCompactSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    // The interaction source is remembered so the same instance, and the press and drag state it
    // tracks, survives recompositions.
    val source = remember { MutableInteractionSource() }
    // These colors go to both the Slider and the custom Track so their enabled and disabled shades
    // match. The custom thumb ignores them and picks its own color from enabled, reusing the same
    // muted 0.55 alpha.
    val colors = SliderDefaults.colors(
        thumbColor = InkakoColors.brand,
        activeTrackColor = InkakoColors.brand,
        inactiveTrackColor = InkakoColors.border,
        disabledThumbColor = InkakoColors.textMuted.copy(alpha = 0.55f),
        disabledActiveTrackColor = InkakoColors.textMuted.copy(alpha = 0.38f),
        disabledInactiveTrackColor = InkakoColors.border.copy(alpha = 0.55f),
    )

    /** 当前值收敛在合法范围内 */
    val coerced = value.coerceIn(valueRange.start, valueRange.endInclusive)

    // The slider is drawn at the clamped value, while drags still report raw positions mapped over
    // valueRange. For example, a value of 1.5 in 0..1 shows the thumb at 1.0.
    Slider(
        value = coerced,
        onValueChange = onValueChange,
        modifier = modifier.height(28.dp),
        enabled = enabled,
        onValueChangeFinished = onValueChangeFinished,
        colors = colors,
        interactionSource = source,
        // 连续滑块不展示离散刻度
        steps = 0,
        thumb = {
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .background(
                        if (enabled) InkakoColors.brand else InkakoColors.textMuted.copy(alpha = 0.55f),
                        CircleShape,
                    )
                    .border(2.dp, InkakoColors.surface, CircleShape),
            )
        },
        track = { sliderState ->
            SliderDefaults.Track(
                sliderState = sliderState,
                modifier = Modifier.height(3.dp),
                enabled = enabled,
                colors = colors,
                drawStopIndicator = null,
                // 不绘制刻度
                drawTick = remember<DrawScope.(Offset, Color) -> Unit> { { _, _ -> } },
                thumbTrackGapSize = 0.dp,
                trackInsideCornerSize = 0.dp,
            )
        },
        valueRange = valueRange,
    )
}
