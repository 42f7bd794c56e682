/*
 * Renders the confirm button label inside a Row as bold text.
 */
package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal object ConfirmButtonLabel {
  @Composable
  operator fun RowScope.invoke() {
    // Unlike CancelButtonLabel, which keeps InkakoText's defaults, this sets both colour and
    // weight.
    InkakoText(
      text = "确定",
      color = InkakoColors.brand,
      fontWeight = FontWeight.Bold,
    )
  }
}
