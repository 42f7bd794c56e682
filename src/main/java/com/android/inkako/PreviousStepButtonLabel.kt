/*
 * Renders the previous-step button label inside a Row, bold at InkakoText's default colour.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.android.inkako.localization.InkakoText

internal object PreviousStepButtonLabel {
  /**
   * As a RowScope extension operator, it is called as PreviousStepButtonLabel() only within a
   * RowScope.
   */
  @Composable
  operator fun RowScope.invoke() {
    InkakoText(
      text = "上一步",
      fontWeight = FontWeight.Bold,
    )
  }
}
