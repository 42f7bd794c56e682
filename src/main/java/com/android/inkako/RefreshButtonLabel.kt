package com.android.inkako

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.android.inkako.localization.InkakoText
import com.android.inkako.ui.theme.InkakoColors

internal object RefreshButtonLabel {
  @Composable
  operator fun RowScope.invoke() {
    // Brand colour at default weight, unlike the bold brand label in ConfirmButtonLabel.
    InkakoText(
      text = "刷新",
      color = InkakoColors.brand,
    )
  }
}
