/*
 * Draws a rounded notice. Its title colour and faint background both come from one accent colour
 * picked by StatusTone, while the detail text stays in the secondary colour whatever the tone.
 */
package com.android.inkako

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * A titled notice tinted by its tone: neutral grey, active brand, success green or warning amber.
 */
@Composable
internal fun StatusCard(
    title: String,
    detail: String,
    tone: StatusTone,
) {
    // The when is used as an expression with no else, so it must cover every tone; an unmapped new
    // tone would stop compilation.
    val accent = when (tone) {
        StatusTone.Neutral -> InkakoColors.textSecondary
        StatusTone.Active -> InkakoColors.brand
        StatusTone.Success -> InkakoColors.success
        StatusTone.Warning -> InkakoColors.warning
    }
    // The background is the accent at 10% alpha, clipped first so the fill takes the 16 dp
    // corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(accent.copy(alpha = 0.1f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        InkakoText(
            text = title,
            color = accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        // The fixed 18 sp line height sets the spacing when the detail wraps onto several lines.
        InkakoText(
            text = detail,
            color = InkakoColors.textSecondary,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
