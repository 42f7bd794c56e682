/*
 * Holds one projection image algorithm and a selected flag, and draws them when invoked as a
 * composable. The caller builds one instance per card and calls it like a function inside that
 * card.
 */
package com.android.inkako

import androidx.compose.foundation.layout.Box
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
 * Title only, centred, for the one-row style picker. The selected style is drawn in the brand colour.
 */
internal class CompactAlgorithmCardContent(
    private val algorithm: ProjectionImageAlgorithm,
    private val selected: Boolean,
) {
    /**
     * The operator invoke lets call sites write CompactAlgorithmCardContent(algorithm, selected)()
     * within composable content.
     */
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Selection changes both the colour and the weight (Bold against Medium). The one-line
            // limit keeps every card the same height.
            InkakoText(
                text = algorithm.title,
                color = if (selected) InkakoColors.brand else InkakoColors.textPrimary,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
