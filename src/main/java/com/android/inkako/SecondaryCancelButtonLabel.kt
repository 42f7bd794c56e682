package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal object SecondaryCancelButtonLabel {
  @Composable
  operator fun RowScope.invoke() {
    // Same label as CancelButtonLabel, but with secondary colour and bold weight.
    InkakoText(
      text = "取消",
      color = InkakoColors.textSecondary,
      fontWeight = FontWeight.Bold,
    )
  }
}
