/*
 * Builds a brush settings panel with three rows: preset buttons that each draw a sample stroke,
 * colour swatches, and width and opacity sliders. The panel keeps no state of its own. Each
 * control builds a new CreativeBrushSettings value and passes it to onSettingsChange, and
 * selection highlights only change once the caller passes that value back in as settings. Preset
 * previews run sample points through the same smoothing and stroke drawing functions as real
 * strokes, onto the Android canvas under the Compose draw scope.
 */
package com.android.inkako.creation

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.inkako.localization.InkakoText
import com.android.inkako.localization.inkakoFormat
import com.android.inkako.localization.inkakoTranslatedText
import com.android.inkako.ui.theme.InkakoColors
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Each entry becomes one swatch. Selection is a case-insensitive match against settings.colorHex,
 * so a colour outside this list highlights no swatch.
 */
internal val creativeBrushColorOptions = listOf(
    "#111111", "#FFFFFF", "#FF3B30", "#FF9500", "#34C759",
    "#007AFF", "#5856D6", "#FACC15", "#06B6D4", "#EC4899"
)

@Composable
fun CreativeBrushPanel(
    settings: CreativeBrushSettings,
    onSettingsChange: (CreativeBrushSettings) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A preset counts as selected when settings.presetId equals its id. Tapping it sends
            // the caller whatever settings.applying(preset) returns.
            CreativeBrushPresets.all.forEach { preset ->
                BrushPresetButton(
                    preset = preset,
                    selected = settings.presetId == preset.id,
                    onClick = { onSettingsChange(settings.applying(preset)) }
                )
            }
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            InkakoText(
                "笔触",
                color = InkakoColors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // A swatch tap copies in only colorHex and keeps width, opacity and the preset id as
            // they are.
            creativeBrushColorOptions.forEach { colorHex ->
                BrushColorButton(
                    colorHex = colorHex,
                    selected = settings.colorHex.equals(colorHex, ignoreCase = true),
                    onClick = { onSettingsChange(settings.copy(colorHex = colorHex)) }
                )
            }
        }
        BrushAdjustmentRow(settings, onSettingsChange)
    }
}

@Composable
private fun BrushPresetButton(
    preset: CreativeBrushPreset,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The preview is drawn in the theme's primary text colour, not the chosen brush colour, so
    // changing swatches does not recolour the presets.
    val previewColor = InkakoColors.textPrimary
    val title = inkakoTranslatedText(preset.title)
    // Masking with 0xFFFFFF drops the alpha byte, leaving six RGB digits; for example 0xFF111111
    // becomes "#111111". The string is only rebuilt when the theme colour changes.
    val previewColorHex = remember(previewColor) {
        String.format(Locale.US, "#%06X", previewColor.toArgb() and 0xFFFFFF)
    }
    Box(
        modifier = Modifier
            .width(76.dp)
            .height(46.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(if (selected) InkakoColors.brand.copy(alpha = 0.12f) else InkakoColors.surfaceRaised)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) InkakoColors.brand else InkakoColors.border,
                RoundedCornerShape(11.dp)
            )
            .clickable(onClick = onClick)
            .semantics { contentDescription = title }
    ) {
        BrushPresetStrokePreview(
            preset = preset,
            colorHex = previewColorHex,
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
        )
    }
}

@Composable
private fun BrushPresetStrokePreview(
    preset: CreativeBrushPreset,
    colorHex: String,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val horizontalInset = 9.dp.toPx()
        // The wave height is 8% of the box height, capped at 3.5dp. At density 1 a 46px box gives
        // 3.68px, so the cap of 3.5px applies.
        val heightAmplitude = (size.height * 0.08f).coerceAtMost(3.5.dp.toPx())
        // The floor of 1px keeps the x spread positive when the box is narrower than the two 9dp
        // insets.
        val width = (size.width - horizontalInset * 2f).coerceAtLeast(1f)
        val centerY = (size.height / 2f).coerceAtLeast(1f)
        // One full sine wave across the preview, with pressure peaking in the middle.
        val points = (0..12).map { index ->
            val t = index.toDouble() / 12.0
            // Thirteen points run from t=0 to t=1. At t=0.25, y is centerY plus the full
            // amplitude, which is lower on screen because canvas y grows downward. Pressure there
            // is 0.38+sin(π/4)·0.62≈0.82, and it is 0.38 at both ends.
            CreativeBrushPoint(
                x = horizontalInset + width * t,
                y = centerY + sin(t * Math.PI * 2.0) * heightAmplitude,
                pressure = (0.38 + sin(t * Math.PI) * 0.62)
            )
        }
        // The preset width is in dp and is converted to pixels, so the preview thickness follows
        // screen density. The general pressure flag is true when either size or opacity responds
        // to pressure.
        val stroke = CreativeBrushStroke(
            "preview-${preset.id}",
            smoothCreativeBrushPoints(points, preset.smoothing),
            colorHex,
            preset.width.dp.toPx().toDouble(),
            preset.opacity,
            preset.pressureAffectsSize || preset.pressureAffectsOpacity,
            preset.id,
            preset.tipStyle.key,
            preset.smoothing,
            preset.flow,
            preset.pressureAffectsSize,
            preset.pressureAffectsOpacity,
            true
        )
        // Exactly one stroke is handed to the shared stroke renderer.
        drawCreativeBrushStrokes(
            canvas = drawContext.canvas.nativeCanvas,
            strokes = listOf(stroke)
        )
    }
}

@Composable
private fun BrushColorButton(
    colorHex: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The hex string is parsed once per colour rather than on every recomposition.
    val color = remember(colorHex) { parseBrushPanelColor(colorHex) }
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(color)
            .border(
                width = if (selected) 3.dp else 1.dp,
                color = if (selected) InkakoColors.brand else Color(0xFFD1D5DB),
                shape = CircleShape
            )
            .clickable(onClick = onClick)
    )
}

@Composable
private fun BrushAdjustmentRow(
    settings: CreativeBrushSettings,
    onSettingsChange: (CreativeBrushSettings) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The label shows the width rounded to a whole number; for example 12.6 displays as 13.
        InkakoText(
            inkakoFormat("粗细 %lld", settings.width.roundToInt()),
            modifier = Modifier.width(50.dp),
            color = InkakoColors.textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
        // A stored width outside 1 to 36 is shown pinned to the nearest end of the slider. The
        // stored value stays unchanged until the slider is dragged, and then it is replaced by the
        // slider's value.
        CreativeCompactSlider(
            value = settings.width.toFloat().coerceIn(1f, 36f),
            onValueChange = { onSettingsChange(settings.copy(width = it.toDouble())) },
            valueRange = 1f..36f,
            modifier = Modifier.weight(1f)
        )
        // Opacity is stored as a fraction and shown as a percentage; for example 0.85 displays as
        // 85.
        InkakoText(
            inkakoFormat("透明度 %lld%", (settings.opacity * 100).roundToInt()),
            modifier = Modifier.width(72.dp),
            color = InkakoColors.textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            maxLines = 1
        )
        // The slider range starts at 0.1, so it can never set opacity below 10%.
        CreativeCompactSlider(
            value = settings.opacity.toFloat().coerceIn(0.1f, 1f),
            onValueChange = { onSettingsChange(settings.copy(opacity = it.toDouble())) },
            valueRange = 0.1f..1f,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * AndroidColor.parseColor throws on text it cannot parse. runCatching turns that into the fallback
 * rgb(17, 17, 17), the same colour as the first palette entry "#111111".
 */
private fun parseBrushPanelColor(hex: String): Color = Color(
    runCatching { AndroidColor.parseColor(hex) }
        .getOrDefault(AndroidColor.rgb(17, 17, 17))
)
