package com.android.inkako

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * Title over subtitle, for the style cards of the full-height picker. The selected style is drawn in the brand colour.
 */
internal class AlgorithmCardContent(
    private val algorithm: ProjectionImageAlgorithm,
    private val selected: Boolean,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InkakoText(
                text = algorithm.title,
                color = if (selected) InkakoColors.brand else InkakoColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            InkakoText(
                text = algorithm.subtitle,
                color = InkakoColors.textSecondary,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
