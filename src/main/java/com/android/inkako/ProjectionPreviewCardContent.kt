/*
 * Draws the projection preview's style picker and send button, choosing between a single-row
 * layout and a labelled column layout by compactHeight. Both layouts show only the algorithms
 * marked userVisible as cards, and clicking a card writes that algorithm into selectedAlgorithm.
 * Both also allow sending only a render made with the selected algorithm. The caller owns every
 * MutableState holder, so a write here recomposes this content. The rendered, renderedAlgorithm
 * and processing states are only read here.
 */
package com.android.inkako

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

/**
 * As a ColumnScope extension it must be called inside a Column; the non-compact branch adds its
 * own inner Column.
 */
@Composable
internal fun ColumnScope.ProjectionPreviewCardContent(
    compactHeight: Boolean,
    submitting: Boolean,
    rendered: MutableState<ProjectionPreviewRenderResult?>,
    renderedAlgorithm: MutableState<ProjectionImageAlgorithm?>,
    selectedAlgorithm: MutableState<ProjectionImageAlgorithm>,
    onSend: (ProjectionPreviewRenderResult) -> Unit,
    processing: MutableState<Boolean>,
    request: ProjectionPreviewRequest,
) {
    // In compact mode the cards and button share one row, and the early return keeps the column
    // layout below from being drawn.
    if (compactHeight) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each card gets weight 1 and the button 1.45, so with two visible algorithms the
            // button gets 1.45 of 3.45 shares, about 42 percent of the width left after the 6 dp
            // gaps.
            ProjectionImageAlgorithm.entries.filter { it.userVisible }.forEach { algorithm ->
                val selected = selectedAlgorithm.value == algorithm
                // A selected card gets the brand colour at 13 percent alpha with a brand border;
                // other cards get the background colour and the plain border colour.
                Card(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clickable { selectedAlgorithm.value = algorithm },
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (selected) InkakoColors.brand.copy(alpha = 0.13f) else InkakoColors.background,
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    border = BorderStroke(1.dp, if (selected) InkakoColors.brand else InkakoColors.border),
                ) {
                    // The helper returns a composable lambda, which is invoked at once inside the
                    // card.
                    CompactAlgorithmCardContent(algorithm, selected)()
                }
            }
            // The button is enabled only when a render exists, that render's algorithm equals the
            // selection, and neither processing nor submitting is set. For example, rendering with
            // one style and then tapping another disables it until renderedAlgorithm matches
            // again. The click handler repeats only the freshness check and leaves processing and
            // submitting to the enabled flag.
            Button(
                onClick = {
                    // Only send a render that was made with the currently selected algorithm.
                    val rendered = rendered.value
                    val freshRendered = rendered?.takeIf { renderedAlgorithm.value == selectedAlgorithm.value }
                    if (freshRendered != null) {
                        // The render is read from rendered.value once into a local, so the object
                        // passed to onSend is the one that passed the check.
                        onSend(freshRendered)
                    }
                },
                modifier = Modifier.weight(1.45f).height(44.dp),
                enabled = rendered.value != null && renderedAlgorithm.value == selectedAlgorithm.value && !processing.value && !submitting,
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            ) {
                CompactSendButtonContent(request, submitting)()
            }
        }
        // Stops here so the compact row is the only content added to the caller's column.
        return
    }

    // The full layout stacks the heading, the card row and the button with 11 dp between them.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            InkakoText(
                text = "风格选择",
                color = InkakoColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            // The spacer takes the row width left after the heading, which keeps the heading at
            // the start.
            Spacer(modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The same cards as the compact row, but taller (54 dp) with a slightly larger corner
            // radius.
            ProjectionImageAlgorithm.entries.filter { it.userVisible }.forEach { algorithm ->
                val selected = selectedAlgorithm.value == algorithm
                Card(
                    modifier = Modifier
                        .weight(1f)
                        .height(54.dp)
                        .clickable { selectedAlgorithm.value = algorithm },
                    shape = RoundedCornerShape(13.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (selected) InkakoColors.brand.copy(alpha = 0.13f) else InkakoColors.background,
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    border = BorderStroke(1.dp, if (selected) InkakoColors.brand else InkakoColors.border),
                ) {
                    AlgorithmCardContent(algorithm, selected)()
                }
            }
        }
        // The enable and freshness rules match the compact button; only the size changes, to full
        // width and 48 dp high.
        Button(
            onClick = {
                // Only send a render that was made with the currently selected algorithm.
                val rendered = rendered.value
                val freshRendered = rendered?.takeIf { renderedAlgorithm.value == selectedAlgorithm.value }
                if (freshRendered != null) {
                    onSend(freshRendered)
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = rendered.value != null && renderedAlgorithm.value == selectedAlgorithm.value && !processing.value && !submitting,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = InkakoColors.brand),
        ) {
            SendButtonContent(request, submitting)()
        }
    }
}
