/*
 * Shows the bold, brand-coloured label of a task claim button, switching to the in-progress text
 * while claiming is true.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

@Composable
internal fun RowScope.ClaimButtonLabel(claiming: Boolean) {
    InkakoText(if (claiming) "领取中" else "领取", color = InkakoColors.brand, fontWeight = FontWeight.Bold)
}
