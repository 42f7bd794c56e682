/*
 * Renders the retry button label inside a Row as bold text in fixed white.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.android.inkako.localization.InkakoText

internal object RetryButtonLabel {
  @Composable
  operator fun RowScope.invoke() {
    // Color.White is a fixed colour rather than one taken from InkakoColors.
    InkakoText(
      text = "重试",
      color = Color.White,
      fontWeight = FontWeight.Bold,
    )
  }
}
